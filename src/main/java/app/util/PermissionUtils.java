/*
 * Checks whether a comma-separated list of integer codes contains the given code, where an entry
 * of 999999 matches any code.
 */
package app.util;

import com.telnelix.mobiqos.application.Logger;

public class PermissionUtils {
    public static boolean isPermitted (String permission, int checkingFunc)
    {
        try
        {
            String[] permissions = permission.split(",");
            for(String pm : permissions) {
                // Entries are not trimmed, so " 7" throws; a bad entry before a match, or a null
                // list, logs and returns false.
                int iPS = Integer.parseInt(pm);
                if (iPS == 999999) return true;
                else if (iPS == checkingFunc) return true;
            }
        }
        catch (Exception ex) {
            Logger.debug("CheckUserPermission", ex.toString());
        }
        return false;
    }
}
