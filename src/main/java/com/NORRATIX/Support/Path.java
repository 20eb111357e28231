/*
 * Builds a java.nio.file.Path from a string through Paths.get.
 */
package com.NORRATIX.Support;

import java.nio.file.Paths;

//Java 8 back-port of java.nio.file.Path.of
public class Path {

    public static java.nio.file.Path of(String parPath) {
        return Paths.get(parPath);
    }
}
