/*
 * Shows the about screen and records one analytics event each time it is created. Each time the
 * activity resumes, it reads the app's version code and name from the package manager and shows
 * them bold through HTML. The action-bar home item or the back button closes the activity.
 */
package com.weltadex.dashvpn;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.weltadex.analytics.ActAnalytics;
import com.weltadex.common.NoResizeActivity;

public class AboutUsActivity extends NoResizeActivity {
	
	private TextView txtVersionName;
	private TextView txtVersionCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		
		ActAnalytics.reportEvent("AboutUsScr");
		
		// The up arrow sends android.R.id.home, which onOptionsItemSelected handles by finishing.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		txtVersionCode = findViewById(R.id.txtVersionCode);
		txtVersionName = findViewById(R.id.txtVersionName);
	}
	
	/**
	 * Public with a View parameter, so it can be bound as a click handler.
	 */
	public void onBtnBackClick(View v) {
        finish();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case android.R.id.home:
	    	finish();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The version text is set here rather than in onCreate, so it is refreshed every time the
	 * activity comes back to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//set app versionCode and versionName
		try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    int version = pInfo.versionCode;
			String versionName = pInfo.versionName;
			
			//deprecated method was used here because of APILevels below N (i.e 24)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				txtVersionCode.setText(Html.fromHtml("Version Code: <b>" + version + "</b>", Html.FROM_HTML_MODE_LEGACY));
				txtVersionName.setText(Html.fromHtml("Version Name: <b>" + versionName + "</b>", Html.FROM_HTML_MODE_LEGACY));
			}else {
				txtVersionCode.setText(Html.fromHtml("Version Code: <b>" + version + "</b>"));
				txtVersionName.setText(Html.fromHtml("Version Name: <b>" + versionName + "</b>"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			// On lookup failure the error is only logged, and both text views keep their layout
			// contents.
			Log.e("About FreeVPN Activity", "Error finding Version info");
			e.printStackTrace();
		}
	}
}
