package com.torrorio.sgbuses;

import android.app.TabActivity;
import android.content.Intent;
import android.view.View;

/**
 * Tab host base that routes the search button to the system search and the home button back to
 * SGBuses.
 */
public class GenericTabViewController extends TabActivity {


	public void onSearchClick(View v) {
		onSearchRequested();
	}
	
	public boolean onSearchRequested() {
	    startSearch(null, false, null,false);
	    return true;
	}
	
    public void onHomeClick(View view) {
    	Intent goBackToMain = new Intent(this, SGBuses.class);
    	// CLEAR_TOP finishes activities above an existing SGBuses instead of stacking a new
    	// one.
    	goBackToMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
    	startActivity(goBackToMain);
    }

}
