/*
 * Holds four boolean app preferences and converts them to and from a small XML document. parse
 * starts from the field defaults, then readSettings walks the pull-parser events and overwrites a
 * flag for each recognized child of a settings element. toXml runs writeSettings into a string
 * buffer using the same element names, so its output parses back to the same values. Setters and
 * getters lock on the instance, and setting the debug flag also switches application logging.
 * Parse or serialization errors yield defaults or an empty string instead of an exception.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class AppSettings
{
    /**
     * A null string skips parsing, so the result keeps the defaults: advanced options off,
     * fix-fallback on, debug handler off, sound info on.
     */
    public static AppSettings parse(String xml)
    {
        AppSettings result = new AppSettings();
        
        if (xml != null)
        {
            XmlPullParser parser = Xml.newPullParser();
            
            try {
                parser.setInput(new StringReader(xml));
                
                // readSettings writes into result as it goes, so flags read before a malformed
                // spot keep their parsed values and later ones stay at their defaults.
                AppSettings.readSettings(parser, result);
            }
            catch (Exception ignored) {
                // return default settings
            }
        }
        
        return result;
    }
    
    /**
     * Only elements inside a settings element count, and names match ignoring case. Unknown tags
     * are skipped, and a repeated tag overwrites the earlier value.
     */
    private static void readSettings(XmlPullParser parser, AppSettings result)
        throws IOException, XmlPullParserException
    {
        boolean inSettings = false;
        
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT)
        {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    inSettings = false;
                    break;
                    
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    
                    // The matching settings end tag clears the flag, so option tags that appear
                    // after it are ignored.
                    if (tag.equalsIgnoreCase("settings"))
                    {
                        inSettings = true;
                    }
                    else if (inSettings)
                    {
                        if (tag.equalsIgnoreCase("advanced-options"))
                        {
                            String value = parser.getAttributeValue(null, "value");
                            
                            // A missing value attribute means false, not the field default: a bare
                            // fix-fallback-intent element turns that option off although it
                            // defaults to true.
                            if (value == null)
                                value = Boolean.toString(false);
                                
                            // Boolean.parseBoolean gives true only for "true" in any case, so
                            // "yes" or "1" read as false.
                            result.setAdvancedOptions(Boolean.parseBoolean(value));
                        }
                        else if (tag.equalsIgnoreCase("fix-fallback-intent"))
                        {
                            String value = parser.getAttributeValue(null, "value");
                            
                            if (value == null)
                                value = Boolean.toString(false);
                                
                            result.setFixFallbackIntent(Boolean.parseBoolean(value));
                        }
                        else if (tag.equalsIgnoreCase("debug-exception-handler"))
                        {
                            String value = parser.getAttributeValue(null, "value");
                            
                            if (value == null)
                                value = Boolean.toString(false);
                                
                            result.setDebugExceptionHandler(Boolean.parseBoolean(value));
                        }
                        else if (tag.equalsIgnoreCase("show-sound-info"))
                        {
                            String value = parser.getAttributeValue(null, "value");
                            
                            if (value == null)
                                value = Boolean.toString(false);
                                
                            result.setShowSoundInfo(Boolean.parseBoolean(value));
                        }
                    }
                    break;
                    
                case XmlPullParser.END_TAG:
                    if (parser.getName().equalsIgnoreCase("settings"))
                        inSettings = false;
                    break;
            }
            
            event = parser.next();
        }
    }
    
    /**
     * Writes a settings element with the four option elements in a fixed order, each holding its
     * flag as a true/false value attribute.
     */
    private synchronized void writeSettings(XmlSerializer serializer)
        throws IOException
    {
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        
        serializer.startDocument("UTF-8", true);
        
        serializer.startTag(null, "settings");
        {
            serializer.startTag(null, "advanced-options");
            {
                serializer.attribute(null, "value", Boolean.toString(this.advancedOptions));
            }
            serializer.endTag(null, "advanced-options");
            
            serializer.startTag(null, "fix-fallback-intent");
            {
                serializer.attribute(null, "value", Boolean.toString(this.fixFallbackIntent));
            }
            serializer.endTag(null, "fix-fallback-intent");
            
            serializer.startTag(null, "debug-exception-handler");
            {
                serializer.attribute(null, "value", Boolean.toString(this.debugExceptionHandler));
            }
            serializer.endTag(null, "debug-exception-handler");
            
            serializer.startTag(null, "show-sound-info");
            {
                serializer.attribute(null, "value", Boolean.toString(this.showSoundInfo));
            }
            serializer.endTag(null, "show-sound-info");
        }
        serializer.endTag(null, "settings");
        
        serializer.endDocument();
    }
    
    /**
     * Because the copy is built through the setters, copying also calls
     * NFCTagInfoApplication.setLoggingEnabled with this instance's debug flag.
     */
    public final AppSettings copy()
    {
        AppSettings result = new AppSettings();
        
        result.setAdvancedOptions(this.advancedOptions);
        result.setFixFallbackIntent(this.fixFallbackIntent);
        result.setDebugExceptionHandler(this.debugExceptionHandler);
        result.setShowSoundInfo(this.showSoundInfo);
        
        return result;
    }
    
    public final synchronized void setAdvancedOptions(boolean advancedOptions)
    {
        this.advancedOptions = advancedOptions;
    }
    
    /**
     * The buffer is read only after writeSettings completes, so any exception during serialization
     * returns the empty string, never partial XML.
     */
    public final synchronized String toXml()
    {
        String result = "";
        
        XmlSerializer serializer = Xml.newSerializer();
        
        try {
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            
            writeSettings(serializer);
            
            result = writer.toString();
        }
        catch (Exception e)
        {
        }
        
        return result; 
    }
    
    public final synchronized void setFixFallbackIntent(boolean fixFallbackIntent)
    {
        this.fixFallbackIntent = fixFallbackIntent;
    }
    
    public final synchronized void setDebugExceptionHandler(boolean debugExceptionHandler)
    {
        this.debugExceptionHandler = debugExceptionHandler;
        
        // This runs on every call, including those made from parse and copy.
        NFCTagInfoApplication.setLoggingEnabled(debugExceptionHandler);
    }
    
    /**
     * Delegates to copy, so the clone is a new instance built through the setters.
     */
    public final Object clone()
    {
        return this.copy();
    }
    
    public final synchronized void setShowSoundInfo(boolean showSoundInfo)
    {
        this.showSoundInfo = showSoundInfo;
    }
    
    public final synchronized boolean isAdvancedOptions()
    {
        return this.advancedOptions;
    }
    
    public final synchronized boolean isFixFallbackIntent()
    {
        return this.fixFallbackIntent;
    }
    
    public final synchronized boolean isDebugExceptionHandler()
    {
        return this.debugExceptionHandler;
    }
    
    public final synchronized boolean isShowSoundInfo()
    {
        return this.showSoundInfo;
    }   
    
    /**
     * Field initializers give the defaults that parse returns for null or unreadable input.
     */
    private boolean advancedOptions = false;
    private boolean fixFallbackIntent = true;
    private boolean debugExceptionHandler = false;
    private boolean showSoundInfo = true;
}
