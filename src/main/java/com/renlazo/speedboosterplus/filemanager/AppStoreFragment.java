/*
 * Shows a list of apps parsed from a bundled XML resource and opens the chosen app's store page,
 * while also turning quick horizontal flings into tab changes. onActivityCreated loads the entries
 * off the main thread behind a blocking progress dialog and attaches the adapter when loading is
 * done. Touches on both the list and its empty view feed handleSwipe, which compares the
 * ACTION_DOWN and ACTION_UP points. A recognised fling calls navigateToPage, whose swipeInProgress
 * flag stops the same gesture from also counting as an item click.
 */
package com.renlazo.speedboosterplus.filemanager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.utils.AdController;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;

import java.util.ArrayList;

public class AppStoreFragment extends androidx.fragment.app.Fragment implements AdController {

    //Varibales
    private ListView appListView=null;
    private TextView emptyView=null;
    private AppDataParser appDataLoader=new AppDataParser();
    /**
     * Null until the background parse finishes; openAppInStore indexes into it by list position.
     */
    private ArrayList<AppDataParser.AppDataEntry> appEntries=null;
    /**
     * Cleared on each ACTION_UP and set again in that same event if it was a fling, so the click
     * that follows that release is ignored.
     */
    private boolean swipeInProgress=false;
    /**
     * The down position and threshold are captured on ACTION_DOWN and compared on ACTION_UP; the
     * deltas are only read inside handleSwipe.
     */
    private int downX=0,downY=0,deltaX=0,deltaY=0,swipeThreshold=0;
    private long downTime=0;

    private void navigateToPage(int direction)
    {
        // Raised before the tab changes so the item click delivered after this release is skipped.
        swipeInProgress=true;
        ((FileManagerHomeScreen)getActivity()).onTabSwipe(direction);
    }

    private void bindViews(View root)
    {
        appListView=(ListView)root.findViewById(R.id.listViewAppStore);
        emptyView=(TextView)root.findViewById(R.id.emptyViewForStore);
    }

    protected void openAppInStore(int itemPosition) {
        if (itemPosition!=5)
        {
            Intent intent=new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id="+appEntries.get(itemPosition).getPackageName()));
            startActivity(intent);
        }
    }

    // A quick horizontal fling switches the tab: 12 or 11 depending on the direction
    protected void handleSwipe(MotionEvent event)
    {
        if (event.getAction()==MotionEvent.ACTION_DOWN)
        {
            // The threshold is recomputed from 20dp on each press, so it follows the current
            // screen density.
            swipeThreshold=FileUtils.dpToPx(getActivity(),20f);
            downTime=System.currentTimeMillis();
            downX=(int)event.getX();
            downY=(int)event.getY();
        }
        if (event.getAction()==MotionEvent.ACTION_UP)
        {
            swipeInProgress=false;
            int upX=(int)event.getX(),upY=(int)event.getY();
            deltaX=upX-downX;
            deltaY=upY-downY;
            // A fling needs more horizontal travel than the threshold and less than 300 ms between
            // the press and this release.
            if (Math.abs(deltaX)>swipeThreshold&&(System.currentTimeMillis()-downTime)<300)
            {
                // Net effect of the branches: rightward movement (deltaX > 0) picks 12 and
                // leftward movement picks 11, each only when horizontal travel exceeds vertical.
                // Example: down at (100,200) and up at (180,190) give deltaX 80 and deltaY -10,
                // which takes the first inner branch; 80 > 10, so 12.
                if (deltaX>0||deltaY>0)
                {
                    if (deltaX>=0&&deltaY<=0)
                    {
                        if (Math.abs(deltaX)>Math.abs(deltaY))
                            navigateToPage(12);
                    }
                    else if (deltaX<=0&&deltaY>=0)
                    {
                        if (Math.abs(deltaX)>Math.abs(deltaY))
                            navigateToPage(11);
                    }
                    else
                    {
                        if (Math.abs(deltaX)>Math.abs(deltaY))
                            navigateToPage(12);
                    }
                }
                else
                {
                    if (Math.abs(deltaX)>Math.abs(deltaY))
                        navigateToPage(11);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.file_m_fragment_app_store, container,false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a worker thread; the result is only read in onPostExecute on the main
                // thread.
                appEntries=appDataLoader.parse(getResources().getXml(R.xml.app_data));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Dismissed whether or not parsing produced a list; a null result leaves the list
                // without an adapter.
                progressDialog.dismiss();
                if (appEntries!=null)
                {
                    StoreAppAdapter adapter=new StoreAppAdapter(getContext(),
                            R.layout.file_m_single_app_store_layout, appEntries);
                    appListView.setAdapter(adapter);
                    appListView.setEmptyView(emptyView);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog=new ProgressDialog(getActivity());
                progressDialog.setMessage(getResources().getString(R.string.loading_data));
                progressDialog.setIndeterminate(true);
                // Not cancelable, so the dialog stays up until onPostExecute runs.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }.execute();

        emptyView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleSwipe(event);
                // Consumes every event on the empty view, since nothing else there needs it.
                return true;
            }
        });

        appListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleSwipe(event);
                // Returns false so the ListView still scrolls and delivers clicks. This listener
                // runs before the list's own touch handling, so a fling sets swipeInProgress
                // before the click arrives.
                return false;
            }
        });

        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (!swipeInProgress)
                    openAppInStore(position);
            }
        });
    }
}
