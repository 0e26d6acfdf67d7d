/*
 * Shows ad-blocking statistics in a layout whose id arrives in the launching intent, then reads a
 * JSON summary from ActAPI.actGetAdBlockStats once and fills a blocked list, a passed list and
 * their two total labels. Each section is shown or hidden independently, and the screen does not
 * refresh while it stays open. The help card opens WebViewController with a second layout id from
 * the same extras, so the caller must pass both "layout" and "webview_layout".
 */
package com.weltadex.adblock;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.common.util.WebViewController;
import com.weltadex.dash.actclient.ActAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AdBlockStats extends AppCompatActivity {
    private static final String TAG = "ActAdBlockStats";

    TextView totalBlockedCount, totalPassedCount;
    CardView adblockMoreInfo;
    ListView adblockBlockedListView, adblockPassedListView;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras are also read later by the help-card listener, so this one bundle supplies
        // both layout ids.
        Bundle extras = getIntent().getExtras();
        setContentView(extras.getInt("layout"));

        // Views are looked up by resource name, not by R ids, so any layout passed in has to
        // declare views with exactly these names.
        totalBlockedCount = (TextView)getView("total_blocked_count");
        totalPassedCount = (TextView)getView("total_passed_count");
        adblockMoreInfo = (CardView)getView("global_adblock_more_info");
        adblockBlockedListView = (ListView)getView("ad_block_list");
        adblockPassedListView = (ListView)getView("ad_pass_list");
        ImageView closeStatsView = (ImageView) getView("action_close");
        closeStatsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        adblockMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent webViewHelpIntent = new Intent(getApplicationContext(), WebViewController.class);
                webViewHelpIntent.putExtra("layout", extras.getInt("webview_layout"));
                webViewHelpIntent.putExtra("title", "About Global Ad Block");
                // The help page address is the string resource named "adblock_website" in the
                // app's own package.
                webViewHelpIntent.putExtra("url", getString(UtilMethods.getStringId(getApplicationContext(), "adblock_website", getPackageName())));
                startActivity(webViewHelpIntent);
            }
        });


        updateAdBlockStatsJSON();
    }

    /**
     * Expects optional "adblock_blocked" and "adblock_passed" objects that map a name to a count
     * string. For {"adblock_blocked":{"x.com":"3","y.com":"2"}}, the blocked list shows "x.com
     * (3)" and "y.com (2)" in the order keys() returns them, and its label reads "(5 blocked)".
     * With no passed section, that list is hidden and its label reads "(0 passed)".
     */
    private void updateAdBlockStatsJSON() {
        try {
            JSONObject stats       = new JSONObject(ActAPI.actGetAdBlockStats());
            Log.d(TAG, stats.toString());
            String key, value;
            long totalBlocked = 0, totalPassed = 0;
            if(stats.has("adblock_blocked")){

                JSONObject blockObj = stats.getJSONObject("adblock_blocked");
                List<String> blockList = new ArrayList<String>();
                Iterator<String> keys = blockObj.keys();
                while(keys.hasNext()){
                    key   = keys.next();
                    value = blockObj.getString(key);
                    // A count that is not a whole number makes parseLong throw, so control jumps
                    // to the catch and every view not yet updated keeps its old content.
                    totalBlocked += Long.parseLong(value);
                    blockList.add(key + " (" + value + ")");
                }
                //Create New Array from the lists
                adblockBlockedListView.setVisibility(View.VISIBLE);
                // The row layout comes from the optional "adlist_item" extra and defaults to the
                // platform simple item; whichever layout is used needs a TextView with id text1
                // for the adapter to fill.
                ArrayAdapter<String> blockedAdapter = new ArrayAdapter<String>(getApplicationContext(),
                        getIntent().getIntExtra("adlist_item", android.R.layout.simple_list_item_1),
                        android.R.id.text1, blockList.toArray(new String[0]));
                adblockBlockedListView.setAdapter(blockedAdapter);
                UtilMethods.setListViewHeightBasedOnChildren(adblockBlockedListView);
            }else{
                // An absent section hides only its list; its label is still set, with a total of
                // 0.
                adblockBlockedListView.setVisibility(View.GONE);
            }
            totalBlockedCount.setText("(" + totalBlocked + " blocked)");

            if(stats.has("adblock_passed")){
                JSONObject passObj = stats.getJSONObject("adblock_passed");
                List<String> passList = new ArrayList<String>();
                Iterator<String> keys = passObj.keys();

                while(keys.hasNext()){
                    key   = keys.next();
                    value = passObj.getString(key);
                    passList.add(key + " (" + value + ")");
                    totalPassed += Long.parseLong(value);
                }
                //Create New Array from the lists
                adblockPassedListView.setVisibility(View.VISIBLE);
                ArrayAdapter<String> passedAdapter = new ArrayAdapter<String>(getApplicationContext(),
                        getIntent().getIntExtra("adlist_item", android.R.layout.simple_list_item_1),
                        android.R.id.text1, passList.toArray(new String[0]));
                adblockPassedListView.setAdapter(passedAdapter);
                UtilMethods.setListViewHeightBasedOnChildren(adblockPassedListView);
            }else{
                adblockPassedListView.setVisibility(View.GONE);
            }
            totalPassedCount.setText("(" + totalPassed + " passed)");
        }catch (Exception e) {
            Log.e(TAG, "Error opening stats");
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Resolves each view through its name in the app package, which lets this activity run with
     * whatever layout the caller supplies.
     */
    private View getView(String name) {
        return findViewById(UtilMethods.getResId(getApplicationContext(), name, getPackageName()));
    }
}
