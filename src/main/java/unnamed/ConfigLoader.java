/*
 * Parses a fixed '%'-delimited string of key/value pairs into static settings on Config and
 * DeviceModel, once, when getInstance first creates the single ConfigLoader. The constructor calls
 * parseConfig and drops its boolean result. A value that fails to convert is reported only as a
 * console line.
 */
package unnamed;

import java.util.StringTokenizer;

public final class ConfigLoader {
    /**
     * Created lazily by getInstance; until then no settings have been parsed.
     */
    private static ConfigLoader instance = null;

    protected ConfigLoader() {
        // success or fail, but just be silent
        parseConfig();
    }

    /**
     * Returns false if the first token after the header is "0", or if anything outside the
     * per-pair handler throws, for instance a string shorter than 7 characters making substring
     * fail; otherwise true, even when some pairs failed to convert.
     */
    private static boolean parseConfig() {
        try {
            String str="XYZ123%0%Server ID%9%TV Wall%false%Curves Algorithm%false%Multi-user%true%Band Width Label%Sense:%USB Over Net%false%Window Mode%true%Message Board%true%Support Audio%false%Default Page%false%Version%1.6.156%Product Name%CN6000%Version Position X%385%Version Position Y%60%Name Position X%430%Name Position Y%285%Grey Mode%false%Ctrl+Alt+Delete%true%Auto Refresh%true%Copyright%Copyright (C) 2007  Acme Widgets Corp.%";

            // skip the 7-character header, then read '%'-separated key/value pairs
            StringTokenizer gettokens=new StringTokenizer(str.substring(7),"%");
            // StringTokenizer drops empty tokens, so an empty value written as "%%" would shift
            // every later key/value pairing by one.
            String key=null;
            String value=null;

            // The first token is a flag, not a key: a value of "0" aborts parsing before any
            // setting is touched.
            if (gettokens.hasMoreTokens()) {
                key=gettokens.nextToken();
                if (key.equalsIgnoreCase("0"))
                    return false;
            }

            // Tokens are consumed two at a time as key then value; a trailing key with no value
            // ends the loop without being applied.
            while(gettokens.hasMoreTokens()){
                key=gettokens.nextToken();

                if (gettokens.hasMoreTokens()){
                    value=gettokens.nextToken();
                }else{
                    break;
                }

                if (key!=null){
                    // Each pair has its own handler, so a bad number (Integer.valueOf throwing
                    // NumberFormatException on, say, "abc") is reported and parsing continues with
                    // the next pair.
                    try{
                        // Keys match case-insensitively and unlisted keys are skipped; a key that
                        // appears twice is applied twice, so the later value wins. Boolean.valueOf
                        // yields true only for "true" in any letter case, so other text gives
                        // false rather than an error.
                        if(key.equalsIgnoreCase("Server ID"))           Config.serverId=Integer.valueOf(value);
                        else    if(key.equalsIgnoreCase("TV Wall"))          Boolean.valueOf(value).booleanValue();
                        else    if(key.equalsIgnoreCase("Curves Algorithm")) Config.curvesAlgorithm=Boolean.valueOf(value);
                        else    if(key.equalsIgnoreCase("Multi-user"))       Config.kvmEnabled=Boolean.valueOf(value);
                        else    if(key.equalsIgnoreCase("Band Width Label"))       DeviceModel.motionTitle=value;
                        else    if(key.equalsIgnoreCase("USB Over Net"))     Config.usbEnabled=Boolean.valueOf(value);
                        else    if(key.equalsIgnoreCase("Window Mode"))      Boolean.valueOf(value).booleanValue();
                        else    if(key.equalsIgnoreCase("Message Board"))    Boolean.valueOf(value).booleanValue();
                        else    if(key.equalsIgnoreCase("Support Audio"))    Config.audioEnabled=Boolean.valueOf(value);
                        else    if(key.equalsIgnoreCase("Default Page"))     Config.useDefaultPath=Boolean.valueOf(value);
                        else    if(key.equalsIgnoreCase("Version"))          Config.version=value;
                        else    if(key.equalsIgnoreCase("Product Name"))     Config.largeText=value;
                        else    if(key.equalsIgnoreCase("Version Position X"))    Config.smallTextX=Integer.valueOf(value);
                        else    if(key.equalsIgnoreCase("Version Position Y"))    Config.smallTextY=Integer.valueOf(value);
                        else    if(key.equalsIgnoreCase("Name Position X"))  Config.largeTextX=Integer.valueOf(value);
                        else    if(key.equalsIgnoreCase("Name Position Y"))  Config.largeTextY=Integer.valueOf(value);
                        else    if(key.equalsIgnoreCase("Grey Mode"))        Boolean.valueOf(value).booleanValue();
                        else    if(key.equalsIgnoreCase("Ctrl+Alt+Delete"))  Boolean.valueOf(value).booleanValue();
                        else    if(key.equalsIgnoreCase("Auto Refresh"))     DeviceModel.refreshSupported=Boolean.valueOf(value);
                        else    if(key.equalsIgnoreCase("Copyright"))        DeviceModel.footerText=value;
                    }catch(Exception e){
                        System.out.println("Failed to set value for ServerID."+key+", value = "+value);
                    }
                }
            }
        }catch(Exception e){
            return false;
        }
        return true;
    }

    /**
     * Parsing happens on the first call only; later calls return the same object without
     * reparsing.
     */
    public static ConfigLoader getInstance() {
        if (instance == null) {
            instance = new ConfigLoader();
        }
        return instance;
    }
}
