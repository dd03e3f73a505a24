package jalvivex;

import intradoc.data.DataBinder;
import intradoc.resource.ResourceUtils;

public class SSVersionInfo 
{

	final static String SS_VERSION_NUMBER = "7.7.0.1";
	
	/**
	  * Reads this build's version from the component's JalviVex.hda file.
	 */
   public static String getBuildNumber()
   {
      String versionNumber = null;

	  try
      {
        String componentsDirPath   = SSCommon.getComponentDir();
        String componentHdaFileName = "JalviVex.hda";

        DataBinder componentBinder = new DataBinder();
        
        // First get the component info out of the components hda file, with the actual
        // component environment info...

        if (ResourceUtils.serializeDataBinder(componentsDirPath, componentHdaFileName, componentBinder, false, true))
        {
          // Look for the self-describing "featureExtensions" key/value
          // pair...

          String allFeatures = componentBinder.getLocal("featureExtensions");
          if (allFeatures != null && allFeatures.length() > 0)
          {
            // If the feature set provided to support the JalviVex code library
            // component...

            final String SS_FEAT_KEY = "JalviVex:";
            int ssLocation = allFeatures.indexOf(SS_FEAT_KEY);
            if (ssLocation >= 0)
            {
              // Found SS version info, pluck it out of the string and return it...
              String afterJalviVex = allFeatures.substring(
                ssLocation + SS_FEAT_KEY.length(), allFeatures.length());

              int nextDash = afterJalviVex.indexOf('-');
              if( nextDash > 0 )
              {
                versionNumber = afterJalviVex.substring(0, nextDash);
              }
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

		return versionNumber;
   }
}
