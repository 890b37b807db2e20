/*
 * Locates the device once, asks the server for people near that position and lists them; tapping a
 * person opens NearbyBookshelfActivity with that person's uid, name, head image and experience as
 * extras. onCreate must run initLocation, initMaskView and showShareDialog in that order, because
 * showShareDialog uses the views found by initMaskView and starts the client, option and listener
 * built by initLocation. The first non-null fix stops location updates and calls requestNearby,
 * whose response fills persons through nearbyCallback and refreshes the adapter. The shared
 * progressDialog, emptyView and requestTask are reused by the location, list and clear-data paths,
 * and the more button lets the user clear their uploaded nearby data, which finishes the screen on
 * success.
 */
package com.bratalia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.control.ContentCache;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.modal.Nearby;
import com.bratalia.net.ImageOptions;
import com.bratalia.widget.ErrorView;
import com.bratalia.widget.ScrollDeferAdapter;
import com.bratalia.widget.SimpleActionBar;
import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.location.QHLocationClientOption;
import com.norbelix.mobile.lbs.location.LocationListener2;
import com.norbelix.mobile.lbs.location.LocationManager2;
import com.utils.AppUtils;
import com.utils.ImageLoader;
import com.utils.config.UrlConfigManager;
import com.utils.Logger;

import java.util.ArrayList;

/**
 * "附近"界面
 *
 */
public class NearbyActivity extends BaseActivity {

    /** Action bar */
    private SimpleActionBar actionBar = null;

    /** 设置按钮 */
    private View moreButton = null;

    /** 显示附近的人列表的ListView */
    private ListView listView = null;

    /** 列表显示的适配器 */
    private NearbyPersonAdapter adapter = null;

    /** 附近的人列表数据 */
    private Nearby.NearbyPersons persons = null;

    /**
     * Cancelled in onDestroy if still running, but no shown code assigns it, so it stays null
     * here.
     */
    private AsyncTask nearbyTask = null;

    /** 网络请求的异步执行线程 */
    private AsyncTask requestTask = null;

    /** 提示框 */
    private WaitingDialog progressDialog = null;

    /** 纬度 */
    private int latitude = 0;

    /** 经度 */
    private int longitude = 0;

    /** 地理信息管理类 */
    private LocationManager2 locationClient = null;

    /** 地理位置 */
    private QHLocation location;

    /**
     * Created anew by every initLocation call; the refresh button and showShareDialog register
     * whichever instance is current.
     */
    public LocationListener2 locationListener = null;

    /** 定位控制参数 */
    private QHLocationClientOption locationOption = null;

    /** 更多菜单 */
    private ListPopupWindow moreMenu = null;

    /** 清除数据的确认对话框 */
    private MessageDialog clearDialog = null;

    /** 加载错误界面View */
    private ErrorView emptyView = null;

    /**
     * Called once per activity instance; the waiting dialog is shown and a location request
     * started before the user can interact.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby);
        initLocation();
        initMaskView();
        showShareDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cancels unfinished requests and stops location so that neither a network callback nor a
     * location callback touches the dialog or views after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ( !AppUtils.isTaskFinished(requestTask) ) {
            requestTask.cancel(true);
        }
        if ( !AppUtils.isTaskFinished(nearbyTask) ) {
            nearbyTask.cancel(true);
        }
        if ( progressDialog != null ) progressDialog.dismiss();
        stopLocation();
    }

    /**
     * 初始化控件
     */
    private void initMaskView() {
        actionBar = (SimpleActionBar) findViewById(R.id.action_bar);
        listView = (ListView) findViewById(R.id.list_view_nearby);
    }

    /**
     * 初始化界面并开始定位
     */
    private void showShareDialog() {
        // The more button opens either the popup menu or the clear dialog, depending on SDK level,
        // through moreClickListener.
        actionBar.setMoreBtnOnClickListener(moreClickListener);
        moreButton = actionBar.getActionBarMoreBtn();

        // The dialog's close button abandons the whole flow: it stops location and cancels the
        // pending request, and clearing requestTask lets later isTaskFinished checks treat it as
        // idle.
        progressDialog = new WaitingDialog(this);
        progressDialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopLocation();
                if ( !AppUtils.isTaskFinished(requestTask) ) {
                    requestTask.cancel(true);
                    requestTask = null;
                }
            }
        });
        // persons starts empty, so the list shows no rows until nearbyCallback loads data into
        // this same object in place.
        persons = new Nearby.NearbyPersons();
        adapter = new NearbyPersonAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight to persons.getPerson through the adapter, since the list
                // has no header views.
                Nearby.NearbyPersons.NearbyPerson p = (Nearby.NearbyPersons.NearbyPerson) adapter.getItem(position);
                Intent intent = new Intent(NearbyActivity.this, NearbyBookshelfActivity.class);
                intent.putExtra("uid", p.getUid());
                intent.putExtra("name", p.getUserName());
                intent.putExtra("head", p.getHeadImg());
                intent.putExtra("exp", p.getExperience());
                startActivity(intent);
            }
        });

        emptyView = new ErrorView(this);
        emptyView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry path after a location or network error; stopLocation has already cleared
                // locationClient, so it must be rebuilt with initLocation before updates can be
                // requested again.
                progressDialog.setInfo(getString(R.string.shelf_location_progress_msg));
                progressDialog.show();
                if ( locationClient == null ) {
                    initLocation();
                }
                locationClient.requestLocationUpdatesWithLooper(locationOption, locationListener, getMainLooper());
            }
        });
        progressDialog.setInfo(getString(R.string.shelf_location_progress_msg));
        progressDialog.show();

        // locationClient is only null here if initLocation did not run first; updates are
        // delivered on the main looper so the listener may touch views directly.
        if ( locationClient != null ) {
            locationClient.requestLocationUpdatesWithLooper(locationOption, locationListener, getMainLooper());
        }
    }

    /**
     * 初始化地理位置获取对象
     */
    private void initLocation() {
        locationClient = LocationManager2.getInstance(this);
        locationClient.sendData("YOUR_LOCATION_APP_NAME", "YOUR_LOCATION_API_KEY");

        // Address and location description are requested alongside the coordinates; the listener
        // only logs them, while requestNearby uses latitude and longitude.
        locationOption = new QHLocationClientOption(QHLocationClientOption.LocationMode.Hight_Accuracy);
        locationOption.setNeedAddress(true);
        locationOption.setNeedLocationDesc(true);
        locationOption.setInterval(-1);

        locationListener = new LocationListener2() {

            @Override
            public void onLocation(QHLocation qhLocation) {
                // Null fixes are ignored, leaving the dialog up and the client running until a
                // non-null fix or an error arrives.
                if ( qhLocation != null ) {
                    location = qhLocation;
                    Logger.debug("onReceiveLocation", new StringBuffer(256)
                            .append("time : ").append(qhLocation.getTime())
                            .append("\nstatus code : ").append(qhLocation.getLocationType())
                            .append("\nlatitude : ").append(qhLocation.getLatitude())
                            .append("\nlontitude : ").append(qhLocation.getLongitude())
                            .append("\nradius : ").append(qhLocation.getAccuracy())
                            .append("\naddr : ").append(qhLocation.getAddress())
                            .append("\nprov : ").append(qhLocation.getProvince())
                            .append("\ncity : ").append(qhLocation.getCity())
                            .append("\ndis : ").append(qhLocation.getDistrict())
                            .toString());
                    // Updates are stopped before the request is sent, so a later fix cannot start
                    // a second nearby request while this one runs.
                    stopLocation();
                    requestNearby();
                }
            }

            @Override
            public void onDistance(float value) {
            }

            @Override
            public void onExtraInt(String key, int value) {
            }

            @Override
            public void onExtraBoolean(String key, boolean value) {
            }

            // Any location error ends the attempt: updates stop, the dialog hides, and the error
            // view offers the refresh button for another try.
            @Override
            public void onError(int errorCode) {
                Logger.debug("onLocationError", "arg0:" + errorCode);
                stopLocation();
                progressDialog.hide();
                emptyView.setText(getString(R.string.err_get_location_fail));
                emptyView.showError();
            }

            @Override
            public void onStatus(int value) {
            }

        };
    }

    /**
     * 关闭地理位置获取功能
     */
    private void stopLocation() {
        // Safe to call repeatedly: after the first call locationClient is null and later calls do
        // nothing, which is why onDestroy and the close button can both call it.
        if ( locationClient != null ) {
            locationClient.removeLocationUpdates(locationListener);
            locationClient.stop();
            locationClient = null;
        }
    }

    /**
     * 请求附近的人
     */
    private void requestNearby() {
        // Only relabels the dialog if it is still visible, so a dialog the user already closed is
        // not reopened.
        if ( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.setInfo(getString(R.string.shelf_data_progress_msg));
        }
        // Coordinates are scaled by 100000 and truncated toward zero, e.g. 39.98765 becomes
        // 3998765 and -0.000009 becomes 0; the results are kept in fields because nearbyCallback
        // rebuilds the same cache key from them.
        latitude = (int) (location.getLatitude() * 100000.0);
        longitude = (int) (location.getLongitude() * 100000.0);
        String url = UrlConfigManager.getInstance()
                .formatUrl("NEARBYURL", latitude, longitude);
        // The key passed to asyncGet must match the one nearbyCallback removes on a parse failure;
        // changing either buildUrl call alone would leave a bad response under the old key.
        requestTask = ContentCache.getInstance()
                .asyncGet(AppUtils.buildUrl(url, "get_nearby", latitude, longitude),
                        nearbyCallback, 1800);
    }

    /**
     * 请求清空附近上传的数据
     */
    private void requestClearNearby() {
        // Reuses requestTask, so the close button and onDestroy can cancel a clear request in the
        // same way as a nearby request.
        String url = UrlConfigManager.getInstance().getRawUrl("NEARBY_CLEAR_URL");
        requestTask = ContentCache.getInstance().asyncGet(AppUtils.buildUrl(url, "clear_nearby"),
                clearCallback, 1);
    }

    /**
     * 处理附近的人列表的回调函数
     */
    private ContentCache.StringLoadCallback nearbyCallback = new ContentCache.StringLoadCallback() {

        @Override
        public void onSuccess(String result) {
            // loadFromjson fills persons in place; on failure the list is emptied and the stored
            // response for these coordinates is removed from ContentCache, so a retry fetches it
            // again.
            if ( !persons.loadFromjson(result) ) {
                persons.clear();
                emptyView.setText(getString(R.string.shelf_data_progress_error));
                emptyView.showError();

                String url = UrlConfigManager.getInstance()
                        .formatUrl("NEARBYURL", latitude, longitude);
                ContentCache.getInstance().remove(
                        AppUtils.buildUrl(url, "get_nearby", latitude, longitude));
            } else {
                emptyView.hideError();
                adapter.notifyDataSetChanged();
            }
            // Hidden in both branches because the same dialog was shown for location and for
            // loading.
            progressDialog.hide();
        }

        @Override
        public void onError(String errorMessage) {
            progressDialog.hide();
            emptyView.setText(getString(R.string.shelf_data_progress_error));
            emptyView.showError();
        }
    };

    /**
     * 处理清空附近上传的数据的回调
     */
    private ContentCache.StringLoadCallback clearCallback = new ContentCache.StringLoadCallback() {
        @Override
        public void onSuccess(String result) {
            // A successful clear closes the screen; the response body is not examined.
            progressDialog.hide();
            finish();
        }

        @Override
        public void onError(String errorMessage) {
            progressDialog.hide();
            Toast.makeText(NearbyActivity.this, R.string.err_net, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 设置按钮监听函数
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ListPopupWindow exists only from API level 11, so older devices get the
            // MessageDialog confirmation instead.
            if ( Build.VERSION.SDK_INT >= 11 ) {
                showMoreMenu();
            } else {
                showClearDialog();
            }
        }
    };

    /**
     * The menu is built once and reused; each later click on the more button toggles it shown or
     * dismissed.
     */
    private void showMoreMenu() {
        if ( moreMenu == null ) {
            moreMenu = new ListPopupWindow(this);
            ArrayList<String> items = new ArrayList<String>();
            items.add(getString(R.string.shelf_location_clear));
            MoreMenuAdapter menuAdapter = new MoreMenuAdapter(items);
            moreMenu.setAdapter(menuAdapter);
            moreMenu.setModal(true);
            moreMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            moreMenu.setContentWidth(getResources().getDimensionPixelSize(R.dimen.popmenu_item_width));
            moreMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            moreMenu.setAnchorView(moreButton);
            moreMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only one item exists, so position 0 is the clear action and any other
                    // position does nothing.
                    switch (position) {
                        case 0: {
                            moreMenu.dismiss();
                            progressDialog.setInfo(getString(R.string.shelf_location_clear_text));
                            progressDialog.show();
                            requestClearNearby();
                            break;
                        }
                    }
                }
            });
        }
        if ( moreMenu.isShowing() ) {
            moreMenu.dismiss();
        } else {
            moreMenu.show();
        }
    }

    /**
     * Built once and reused; the isShowing check keeps repeated clicks from showing it twice.
     */
    private void showClearDialog() {
        if ( clearDialog == null ) {
            clearDialog = new MessageDialog(this);
            clearDialog.setTitle(R.string.alert_title);
            clearDialog.setMessage(R.string.shelf_location_clear);
            clearDialog.setPositiveButton(R.string.dialog_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDialog.dismiss();
                    progressDialog.setInfo(getString(R.string.shelf_location_clear_text));
                    progressDialog.show();
                    requestClearNearby();
                }
            });
        }
        if ( !clearDialog.isShowing() )
            clearDialog.show();
    }

    /**
     * Reads straight from the shared persons object, so any change to persons must be followed by
     * notifyDataSetChanged.
     */
    class NearbyPersonAdapter extends ScrollDeferAdapter {

        @Override
        public int getCount() {
            return persons.getCount();
        }

        @Override
        public Object getItem(int i) {
            return persons.getPerson(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup viewGroup) {
            Nearby.NearbyPersons.NearbyPerson p = (Nearby.NearbyPersons.NearbyPerson) getItem(position);
            if ( null == p ) {
                return null;
            }
            PersonViewHolder holder = null;
            // Rows are inflated only when the list has no recycled view; a recycled view carries
            // its PersonViewHolder in its tag, avoiding repeated findViewById calls.
            if ( itemView == null ) {
                itemView = getLayoutInflater().inflate(R.layout.listview_item_nearby, viewGroup, false);
                holder = new PersonViewHolder();
                holder.headView = (ImageView) itemView.findViewById(R.id.img_view_head);
                holder.nameView = (TextView) itemView.findViewById(R.id.textview_name);
                holder.distanceView = (TextView) itemView.findViewById(R.id.textview_distance);
                holder.descView = (TextView) itemView.findViewById(R.id.textview_desc);
                itemView.setTag(holder);
            } else {
                holder = (PersonViewHolder) itemView.getTag();
            }

            holder.nameView.setText(p.getUserName());
            holder.distanceView.setText(p.getDistanceStr());
            ArrayList<String> bookNames = p.getBookNames();
            if ( bookNames != null && bookNames.size() != 0 ) {
                // 拼接不超过10个字符的书名列表，第一本书名过长时截断
                StringBuilder builder = new StringBuilder();
                // count holds the builder length before each name; a name is added only if that
                // length plus the name's length is at most 10, and the separating comma is not
                // counted. E.g. names AB, CDEFG, HIJK: AB fits (0+2), CDEFG fits (2+5) giving
                // AB,CDEFG of length 8, HIJK fails (8+4=12) and the loop stops.
                int count = 0, i = 0;
                for ( ; i  < bookNames.size(); i++ ) {
                    count = builder.length();
                    if ( count + bookNames.get(i).length() <= 10 ) {
                        if ( i != 0 ) builder.append(",");
                        builder.append(bookNames.get(i));
                    } else {
                        // Only a first name longer than 10 characters reaches this branch, so
                        // substring(0, 7) cannot overflow; a 12-character name becomes its first 7
                        // characters plus three dots.
                        if ( i == 0 ) {
                            builder.append(bookNames.get(i).substring(0, 7) + "...");
                        }
                        break;
                    }
                }
                // The total book count from the server is appended after the names, whatever
                // number of names fit.
                builder.append("等").append(String.valueOf(p.getBookNum())).append("本书");
                holder.descView.setText(builder);
            } else {
                holder.descView.setText("");
            }

            String head = p.getHeadImg();
            ImageLoader.getInstance().displayImage(head, holder.headView, ImageOptions.headOptions);
            return itemView;
        }

        private class PersonViewHolder {
            ImageView headView;
            TextView nameView;
            TextView distanceView;
            TextView descView;
        }
    }

    /**
     * 定义更多菜单
     */
    private class MoreMenuAdapter extends BaseAdapter {

        private ArrayList<String> items;

        public MoreMenuAdapter(ArrayList<String> l) {
            items = l;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built for every call and convertView is ignored, which suits the
            // single-item menu.
            TextView tv = new TextView(NearbyActivity.this);
            tv.setText(items.get(position));
            // Row height comes from popmenu_item_height, while the popup width is set separately
            // from popmenu_item_width in showMoreMenu.
            tv.setHeight(getResources().getDimensionPixelSize(R.dimen.popmenu_item_height));
            tv.setGravity(Gravity.CENTER);
            return tv;
        }
    }
}
