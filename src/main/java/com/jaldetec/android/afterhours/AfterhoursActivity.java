/*
 * Hosts the app's five screens as tabs of a TabHost, each tab running its own activity and tagged
 * with its localized label. The tab bar in the layout is a separate view group, and this class
 * sets its children's selected state itself. tabSwitched maps a tapped label back to a tab by its
 * text. Intents delivered to the running activity with the browsable category are passed to the
 * share tab.
 */
package com.jaldetec.android.afterhours;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Set;

public class AfterhoursActivity extends TabActivity {
	
	private static final String TAG = AfterhoursActivity.class.getSimpleName();

	private TabHost tabHost;
	private ViewGroup tabBar;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        //setup tabs
        tabBar = (ViewGroup) findViewById(R.id.tabs);
        // Marks the first tab bar child selected to match the first added tab, which the TabHost
        // shows at start; later selection changes are made in tabSwitched.
        tabBar.getChildAt(0).setSelected(true);
        tabHost = getTabHost();
    
        // Each tab's tag and indicator are both the label string, so tabSwitched and handleIntent
        // can find a tab by its visible text.
        String label = getString(R.string.radio);
        tabHost.addTab(tabHost.newTabSpec(label).setIndicator(label)
        		.setContent(new Intent(this, RadioActivity.class)));
        label = getString(R.string.settings);
        tabHost.addTab(tabHost.newTabSpec(label).setIndicator(label)
        		.setContent(new Intent(this, SettingsActivity.class)));
        label = getString(R.string.about);
        tabHost.addTab(tabHost.newTabSpec(label).setIndicator(label)
        		.setContent(new Intent(this, AboutActivity.class)));
        label = getString(R.string.schedule);
        tabHost.addTab(tabHost.newTabSpec(label).setIndicator(label)
        		.setContent(new Intent(this, ScheduleActivity.class)));
        label = getString(R.string.share);
        tabHost.addTab(tabHost.newTabSpec(label).setIndicator(label)
        		.setContent(new Intent(this, ShareActivity.class)));
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    public void tabSwitched(View view) {
        TextView tabLabel = (TextView) view;
        String label = tabLabel.getText().toString();
        // Tapping another tab switches to it and moves the selected flag; tapping the current
        // schedule tab instead asks that activity to refresh.
        if (!label.equals(tabHost.getCurrentTabTag())) {
            tabHost.setCurrentTabByTag(label);
            int childCount = tabBar.getChildCount();
            for (int i = 0; i < childCount; i++) {
                tabBar.getChildAt(i).setSelected(false);
            }
            tabLabel.setSelected(true);
        } else {
            if (label.equals(getString(R.string.schedule))) {
                ScheduleActivity schedule = (ScheduleActivity) getCurrentActivity();
                schedule.updateSchedule();
            }
        }
    }
    
    private void handleIntent(Intent intent) {
    	Set<String> categories = intent.getCategories();
    	if (categories != null && categories.contains(Intent.CATEGORY_BROWSABLE)) {
    		tabHost.setCurrentTabByTag(getString(R.string.share));
    		// The cast holds because setCurrentTabByTag has just made the share tab current.
    		ShareActivity currentActivity = (ShareActivity) getCurrentActivity();
    		currentActivity.twitterCallback(intent.getData());
    	}
    }
}
