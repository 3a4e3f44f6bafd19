/*
 * Holds a DriveId looked up by resource id through the shared GdrMethods client; the value is set
 * later by the result callback rather than returned by getDriveId.
 */
package kb2.soft.carexpenses.cloud;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveId;

public class GdrDriveId {
	
	DriveId id = null;
	
	// Resolves the DriveId asynchronously; id stays null until the callback arrives
	public void getDriveId(String resourseId) {
		// An empty string skips the lookup and leaves id unchanged, while a null argument throws
		// NullPointerException on length().
		if (resourseId.length()!=0)
		 {
			Drive.DriveApi.fetchDriveId(GdrMethods.mGoogleApiClient, resourseId)
		     .setResultCallback(new ResultCallback<DriveApi.DriveIdResult>() {
		        @Override
		        public void onResult(@NonNull DriveApi.DriveIdResult driveIdResult) {
		            id = driveIdResult.getDriveId();                                  
		        }
		      });
		 }
	
	}
	
}
