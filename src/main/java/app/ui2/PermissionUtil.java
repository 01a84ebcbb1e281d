/*
 * Checks and requests storage and media runtime permissions, picking the permission names by
 * Android version, and shows a screen whose OK button opens the app's system settings page.
 * requestIfNeeded and requestStorage ask checkMediaSetting (a database flag, else the system
 * rationale answer) whether to issue the system request or show this screen. Both request paths
 * store the request code in QuarotiaActivity.pendingDialogRequest before calling
 * ActivityCompat.requestPermissions. Every static method works on the shared BaseScreen.activity.
 */
package app.ui2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class PermissionUtil extends BaseScreen {

	private PermissionUtil() {
	}
	
	public static void openPermissionScreen() {
		// The instance exists only to build and show the permission layout through its onClose
		// override.
		new PermissionUtil().onClose();
	}

	public static void requestIfNeeded(int requestId) {

		// A true answer from checkMediaSetting leads to the system permission request; a false one
		// shows the permission screen instead.
		if (hasMediaAccess())
			requestMediaPermissions(requestId);
		else
			PermissionUtil.openPermissionScreen();

	}
	
    public static boolean hasMediaAccess () {
    	return checkMediaSetting(true);
    }

    public static void ensureStorageAccess(BaseScreen owner) {

    	if (!PermissionUtil.hasStoragePermissions())
    		PermissionUtil.requestStoragePermissions(owner.screenTag);
    }
    

    public static boolean hasAllMediaPermissions () {
    	return checkPermissions(true);
    }
    
    public static boolean hasStoragePermissions () {
    	return checkPermissions(false);
    }

    private static boolean hasLegacyStoragePermissions () {
    	try {
    		
    		// Before Android Q both READ and WRITE external storage must be granted; any exception
    		// counts as not granted.
    		return ContextCompat.checkSelfPermission(BaseScreen. activity,  Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && 
    			   ContextCompat.checkSelfPermission(BaseScreen. activity,  Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    	} catch (Exception e) {
    		ErrorLogger.log(e);
    		
    		return false;
    	}
    }
    
    private static boolean checkPermissions(boolean includeAudioPermissions) {
    	try {
	        // From Q onward every name from permissionNames must be granted, and the first denied
	        // one returns false; for example on TIRAMISU with audio, READ_MEDIA_AUDIO and
	        // ACCESS_MEDIA_LOCATION are checked.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	
	            for (String permission: permissionNames(includeAudioPermissions))
	                if (ContextCompat.checkSelfPermission(BaseScreen. activity, permission) != PackageManager.PERMISSION_GRANTED)
	                    return false;
	
	            return true;
	        } else
	            return hasLegacyStoragePermissions(); 
        
    	} catch (Exception e) {
    		// An exception here reports the permissions as granted, unlike
    		// hasLegacyStoragePermissions, which reports false.
    		ErrorLogger.log(e);
    		
    		return true;
    	}
    }
    

    
    public static void requestStorage(int requestId) {
        if (hasStorageAccess())
        	requestStoragePermissions(requestId);
        else
            openPermissionScreen();
    }
    
    public static boolean hasStorageAccess () {
    	return checkMediaSetting(false);
    }
    
    /**
     * Returns one permission per version band; it is used only for the rationale check in
     * checkMediaSetting, while permissionNames supplies the full set to check and request.
     */
    private static String permissionName(boolean includeAudioPermissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return includeAudioPermissions ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_MEDIA_IMAGES;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        	return  Manifest.permission.ACCESS_MEDIA_LOCATION;
        else 
        	return Manifest.permission.READ_EXTERNAL_STORAGE;
    }
    
    /**
     * TIRAMISU and later uses the audio or image media permission plus media location, Q up to
     * TIRAMISU adds both external storage permissions to media location, and older versions use
     * only the two storage permissions.
     */
    private static String[] permissionNames(boolean includeAudioPermissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		    return new String[]{
			    	includeAudioPermissions ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_MEDIA_IMAGES, 
			        Manifest.permission.ACCESS_MEDIA_LOCATION
			    };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		    return new String[]{
			        Manifest.permission.ACCESS_MEDIA_LOCATION,
			        Manifest.permission.READ_EXTERNAL_STORAGE,
			        Manifest.permission.WRITE_EXTERNAL_STORAGE
			    };
        } else {
		    return new String[]{
		            Manifest.permission.READ_EXTERNAL_STORAGE,
			        Manifest.permission.WRITE_EXTERNAL_STORAGE
			    };
        }
    }

    public static void requestMediaPermissions(int requestHeight) {
    	try {
			// The code is stored before the system request is issued; any exception is logged and
			// the request is dropped.
			QuarotiaActivity.pendingDialogRequest = requestHeight;
        	ActivityCompat.requestPermissions(activity, permissionNames(true), requestHeight);
        	
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
	}

    public static void requestStoragePermissions(int requestId) {
        requestPermissions(false, requestId);
    }

    public static void requestPermissions(boolean isAudioMediaPermission, int requestId) {
        try {
			QuarotiaActivity.pendingDialogRequest = requestId;
        	ActivityCompat.requestPermissions(activity, permissionNames(isAudioMediaPermission), requestId);
		} catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    private static boolean checkMediaSetting(boolean isAudioMediaPermission) {

    	// A true result from QuarotiaDatabase.toggleRest for the same flag returns true without
    	// asking the system.
    	if (QuarotiaDatabase.toggleRest(isAudioMediaPermission))
    		return true;
    	
    	try {
    		// Exceptions from the rationale query also count as true.
    		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName(isAudioMediaPermission));
    	} 
    	catch (Exception e) 
    	{
    		ErrorLogger.log(e);
    		
    		return true;
    	}
    }

    @Override
	public final void onClose() {

        // showLayout can return null, and then no card, text or listeners are set up.
        rootView = showLayout(R.layout.layout_permission);

        if (rootView != null) {
            setupCard(rootView);
            setWidthScaled(rootView, R.id.cardview, 10, 10);

            try {
				// Every "^" in the steps text is replaced with the app name; a failure only leaves
				// the text unset.
				String text = getString2(R.string.permission_steps).replace("^", getString2(R.string.app_name));
	            setTextString(rootView, R.id.permission_is, text);
	        } catch (Exception e) {
	            ErrorLogger.log(e);
	        }

	        setClickListeners(R.id.cancel, R.id.ok);
        }

	}

	@Override
	public final void onClick(View view) {
        try {
        	// Clicks are ignored while screenId is -1.
        	if (screenId != -1) {
	        	if (view.getId() == R.id.ok) {
	        		Intent intent = new Intent();
	        	    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	        	    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
	        	   
	        	    // The settings screen opens only if some activity can handle the intent;
	        	    // onClose runs after either OK or cancel.
	        	    if (canHandleIntent(intent))
	        	    	activity.startActivity(intent);
	        		
	        	}
	        	
	        	onClose();
        	}
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
	}
	
}
