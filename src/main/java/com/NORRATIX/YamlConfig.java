/*
 * Renders YAML text for a stereo filtering and resampling setup that reads samples from standard
 * input and writes them to standard output. Each nested class builds its fully indented lines in
 * its constructor, and its toString only concatenates them, so the string literals fix the
 * indentation levels. The main constructor wires Devices, Filters and Pipeline together: a
 * file-based convolution filter named fir plus an optional gain filter, each applied to channels 0
 * and 1. createYaml joins the three sections, so all three must be set first.
 */
package com.NORRATIX;

import java.util.ArrayList;
import java.util.Collections;

public class YamlConfig {
    public enum AudioIOType{
        CAPTURE, PLAYBACK
    }
	
	/**
	 * Device section. Every field stores one complete line indented by two spaces, formatted once
	 * at construction.
	 */
	public static class Devices{
        public String label="devices:\n",sampleRate,chunkSize,enable_resampling,resampler_type,queuelimit,capture_samplerate;
        public AudioIO capture,playback;
        /**
         * The first rate argument is written as capture_samplerate and the second as samplerate.
         * The main constructor passes the input rate first.
         */
        public Devices(AudioInfo.SampleRate captureSampleRate,AudioInfo.SampleRate sampleRate,int chunkSize,
                       boolean resampling,ResamplerQuality resampler_type,int queueLimit,AudioIO capture,AudioIO playback){
            this.sampleRate="  samplerate: "+sampleRate.getValue()+"\n";
            this.chunkSize="  chunksize: "+chunkSize+"\n";
            enable_resampling="  enable_resampling: "+resampling+"\n";
            this.resampler_type="  resampler_type: "+resampler_type.name()+"\n";
            queuelimit="  queuelimit: "+queueLimit+"\n";
            capture_samplerate="  capture_samplerate: "+captureSampleRate.getValue()+"\n";
            this.capture=capture;
            this.playback=playback;
        }
        public String toString(){
            // The leading --- starts a YAML document. Both capture and playback must be non-null
            // here.
            return "---\n"+ label + sampleRate + chunkSize + enable_resampling + resampler_type + queuelimit + capture_samplerate + capture.toString() + playback.toString();
        }
    }

    public static class AudioIO{
        public String label,type,channels,filename,format;
        /**
         * The label follows the direction. An empty filename drops the filename line entirely, as
         * it does for the stdin and stdout devices built below. The format line uses the enum
         * constant name.
         */
        public AudioIO(AudioIOType ioType,String type,int channels,String filename, AudioInfo.BitDepthFormat format){
            if(ioType == AudioIOType.CAPTURE) label="  capture:\n";
            if(ioType == AudioIOType.PLAYBACK) label = "  playback:\n";
            this.type = "    type: "+type+"\n";
            this.channels = "    channels: "+channels+"\n";
            if(!filename.equals("")) this.filename = "    filename: "+filename+"\n";
            else this.filename = "";
            this.format = "    format: " + format.name() + "\n";
        }
        public String toString(){
            return label + type + channels + filename + format;
        }
    }

    public static class Filters{
        public ArrayList<Filter> filters;
        /**
         * The leading newline leaves a blank line between the device section and the filters.
         */
        public String label="\nfilters:\n";
        public Filters(ArrayList<Filter> filters){
            this.filters=filters;
        }
        
        public String toString(){
        	StringBuilder result=new StringBuilder(label);
            for (Filter x : filters)
                result.append(x.toString());
            return result.toString();
        }

    }
    public static class Filter{
        public String label,filterType,filename,format,type,parameters,gain,inverted;
        /**
         * Convolution form: writes type, filename and format under parameters, while gain and
         * inverted stay null.
         */
        public Filter(String filterName,String filterType,String type,String filename,String format){
            label = "  "+filterName+":\n";
            this.filterType = "    type: "+filterType+"\n";
            parameters="    parameters:\n";
            this.type = "      type: "+type+"\n";
            this.filename="      filename: "+filename+"\n";
            this.format = "      format: "+format+"\n";
        }

        /**
         * Gain form: writes the gain value with inverted fixed to false, while type, filename and
         * format stay null.
         */
        public Filter(String filterName,String filterType,String gain){
            label = "  "+filterName+":\n";
            this.filterType = "    type: "+filterType+"\n";
            parameters="    parameters:\n";
            this.gain = "      gain: "+gain+"\n";
            inverted = "      inverted: false\n";
        }
        
        public String toString(){
            // Picks the layout by testing the already formatted type line. A filterType containing
            // "Conv" uses the first constructor's fields, and one containing "Gain" uses the
            // second. Any other type returns null.
            if(filterType.contains("Conv")) {
                return label+filterType+parameters+type+filename+format;
            }
            else if(filterType.contains("Gain")) {
                return label+filterType+parameters+gain+inverted;
            }
            else return null;
        }
    }
    public static class Pipeline{
        public ArrayList<PipelineObj> pipelineObjs;
        public String label="\npipeline:\n";
        public Pipeline(ArrayList<PipelineObj> pipelineObjs){
            this.pipelineObjs=pipelineObjs;
        }

        public String toString(){
            StringBuilder result=new StringBuilder(label);
            for (PipelineObj x : pipelineObjs){
                // Objects are separated by a newline because each PipelineObj text ends without
                // one. The first object, matched by identity, gets no leading separator.
                if(x!=pipelineObjs.get(0))
                    result.append("\n");
                result.append(x.toString());
            }
        	return result.toString();
        }
    }
    public static class PipelineObj{
        public String type,channel,namesLabel;
        public ArrayList<String> names;
        public PipelineObj(ArrayList<String> filterNames,String objType,String channel){
            type="  - type: "+objType+"\n";
            this.channel="    channel: "+channel+"\n";
            namesLabel="    names:\n";
            names=filterNames;
        }
        
        /**
         * For one name "fir" on channel 0, the result is "  - type: Filter\n    channel: 0\n
         * names:\n      - fir".
         */
        public String toString(){
        	StringBuilder result=new StringBuilder(type+channel+namesLabel);
            // Adds the list indentation in place in the names list. Entries that already start
            // with a space are skipped, so a second toString call does not indent them twice.
            for(int i=0;i<names.size();i++){
                if(!names.get(i).startsWith(" "))
                    names.set(i, "      - "+names.get(i));
            }
            for (String x : names){
                // A newline goes before each entry that differs from the first, which puts one
                // list item on each line.
                if(!x.equals(names.get(0)))
                    result.append("\n");
            	result.append(x);
            }
        	return  result.toString();
        }
    }

    public enum ResamplerQuality{
	    Synchronous, FastAsync, BalancedAsync, AccurateAsync;

	    /**
	     * Matches the constant name case-sensitively. Any other string, including null, returns
	     * null.
	     */
	    public static ResamplerQuality fromString(String q) {
	        for (ResamplerQuality x : values())
	            if (x.name().equals(q)) return x;
	        return null;
        }

	    /**
	     * Returns Synchronous when AudioInfo.SampleRate.isMultiple reports the two rates as
	     * multiples. Otherwise the Main.UseMaxResamplerQuality flag chooses between AccurateAsync
	     * and BalancedAsync.
	     */
	    public static ResamplerQuality getCorrectResamplerQuality(AudioInfo.SampleRate source, AudioInfo.SampleRate target) {
	        if(AudioInfo.SampleRate.isMultiple(source,target)) return Synchronous;
	        else return Main.UseMaxResamplerQuality ? AccurateAsync : BalancedAsync;
        }
    }

	private Devices devices;
	private Filters filters;
	private Pipeline pipeline;
	
	/**
	 * Leaves all three sections null. The setters must fill them before createYaml is called, and
	 * devices must be set before createYamlNoFilters.
	 */
	public YamlConfig(){
		
	}
	public YamlConfig(AudioInfo.SampleRate inSampleRate, AudioInfo.SampleRate outSampleRate, ResamplerQuality resamplerQuality,
                      AudioInfo.BitDepthFormat inBitDepth, AudioInfo.BitDepthFormat outBitDepth,
                      String firFilePath, String firBitDepth, String gain) {

        AudioIO capture = new AudioIO(YamlConfig.AudioIOType.CAPTURE, "Stdin",2,"",inBitDepth);
        AudioIO playback = new AudioIO(YamlConfig.AudioIOType.PLAYBACK,"Stdout",2,"",outBitDepth);
        
        // Chunk size 4096 and queue limit 128 are fixed, and resampling is always enabled.
        YamlConfig.Devices devices=new YamlConfig.Devices(inSampleRate,outSampleRate,4096,true,
        		resamplerQuality,128,capture,playback);
        
        this.setDevices(devices);

		ArrayList<YamlConfig.Filter> filtersArray=new ArrayList<YamlConfig.Filter>();
		
		YamlConfig.Filter firFilter = new YamlConfig.Filter("fir", "Conv", "File", firFilePath,
				firBitDepth);
		
		filtersArray.add(firFilter);

        // A gain of "0" means no gain filter. The same test below decides whether gain steps enter
        // the pipeline, so a gain step never names a missing filter.
        if(!gain.equals("0")) {
            YamlConfig.Filter gainFilter = new YamlConfig.Filter("gain", "Gain", gain);
            filtersArray.add(gainFilter);
        }
        
        YamlConfig.Filters filters=new YamlConfig.Filters(filtersArray);
        
        this.setFilters(filters);

        ArrayList<YamlConfig.PipelineObj> pipelineObjs = new ArrayList<YamlConfig.PipelineObj>();

        // Gain steps are added before the fir steps, so each channel is scaled before convolution.
        if(!gain.equals("0")) {
            // Each step gets its own new list because PipelineObj.toString rewrites its names in
            // place.
            pipelineObjs.add(new YamlConfig.PipelineObj(new ArrayList<>(Collections.singleton("gain")), "Filter", "0"));
            pipelineObjs.add(new YamlConfig.PipelineObj(new ArrayList<>(Collections.singleton("gain")), "Filter", "1"));
        }
		
		pipelineObjs.add(new YamlConfig.PipelineObj(new ArrayList<>(Collections.singleton("fir")), "Filter", "0"));
		pipelineObjs.add(new YamlConfig.PipelineObj(new ArrayList<>(Collections.singleton("fir")), "Filter", "1"));
		
		YamlConfig.Pipeline pipeline=new YamlConfig.Pipeline(pipelineObjs);

        this.setPipeline(pipeline);

	}
	
	public void setDevices(Devices value) { devices=value; }
	
	public void setFilters(Filters value) { filters=value; }
	
	public void setPipeline(Pipeline value) { pipeline=value; }
	
	public Devices getDevices() { return devices; }
	
	public Filters getFilters() { return filters; }
	
	public Pipeline getPipeline() { return pipeline; }

    /**
     * Concatenates the sections in the order devices, filters, pipeline. A null section throws
     * NullPointerException.
     */
    public String createYaml(){
        return devices.toString() + filters.toString() + pipeline.toString();
    }

    /**
     * Omits the filters and pipeline sections, so the text holds only the device settings with
     * capture and playback.
     */
    public String createYamlNoFilters(){
	    return devices.toString();
    }

}
