/*
 * Synchronizes the local master tables with the server in one background pass. onPreExecute runs
 * on the UI thread: it resets the progress bar, opens the writable database, builds the DAOs and
 * prepares an HTTP client with two cookies. doInBackground reads the newest timestamp of six
 * tables and sends them all in one GET request. It stores the member id from the JSON reply and
 * hands the reply to MasterAdapter to save, publishing progress steps along the way. onPostExecute
 * marks the shop list for rebuilding, notifies the listener and, only after a successful save,
 * resets the first-update flag.
 */
package jp.synevia;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.synevia.db.DatabaseOpenHelper;
import jp.synevia.db.MasterAdapter;
import jp.synevia.db.dao.BeaconActionDao;
import jp.synevia.db.dao.BeaconDao;
import jp.synevia.db.dao.BeaconNotificationHisDao;
import jp.synevia.db.dao.BeaconShopDao;
import jp.synevia.db.dao.EventDao;
import jp.synevia.db.dao.NewsDao;
import jp.synevia.db.dao.ShopActionDao;
import jp.synevia.db.dao.ShopDao;
import jp.synevia.db.entity.BeaconActionEntity;
import jp.synevia.db.entity.BeaconEntity;
import jp.synevia.db.entity.BeaconNotificationHisEntity;
import jp.synevia.db.entity.BeaconShopEntity;
import jp.synevia.db.entity.ShopActionEntity;
import jp.synevia.db.entity.ShopEntity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * マスタ情報の取得（同期用）
 *
 */
public class MasterDownloadAsyncTask extends AsyncTask<Void, Object, Void> {

	private static final String TAG = MasterDownloadAsyncTask.class.getSimpleName();
	private MainActivity mContext;
	private ProgressBar mProgress;

	private SQLiteDatabase db;
	private ShopDao shopDao;
	private BeaconDao beaconDao;
	private ShopActionDao shopActionDao;
	private BeaconActionDao beaconActionDao;
	private BeaconShopDao beaconShopDao;
	private BeaconNotificationHisDao beaconNotificationHisDao;
	private NewsDao newsDao;
	private EventDao eventDao;
	private DefaultHttpClient httpClient;
	private HttpGet httpGet;
	private OnDownloadListener mListener;
	/**
	 * Set only after MasterAdapter.save returns; any RuntimeException in doInBackground leaves it
	 * false, so onPostExecute then keeps the first-update flag unchanged.
	 */
	private boolean mSucceeded = false;

	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the task;
	 * doInBackground uses it to hide the progress bar from the worker thread.
	 */
	private Handler mHandler;

	/*
	 * コンストラクタ
	 */
	public MasterDownloadAsyncTask(MainActivity context, ProgressBar progress) {
		super();
		mContext = context;
		mProgress = progress;
		mHandler = new Handler();
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");
		// Progress steps add up on this 0 to 100 scale: 10 before the request, 26 after it and 8
		// per onSavedOnce, e.g. 10 + 26 + 3 × 8 = 60 after three saves.
		mProgress.setMax(100);
		mProgress.setProgress(0);
		mProgress.setVisibility(View.VISIBLE);
		db = DatabaseOpenHelper.getInstance(mContext).getWritableDatabase();
		shopDao = new ShopDao(db);
		// Soft delete is switched off on the six synced DAOs; NewsDao and EventDao keep their
		// default setting.
		shopDao.setSoftDelete(false);
		beaconDao = new BeaconDao(db);
		beaconDao.setSoftDelete(false);
		shopActionDao = new ShopActionDao(db);
		shopActionDao.setSoftDelete(false);
		beaconActionDao = new BeaconActionDao(db);
		beaconActionDao.setSoftDelete(false);
		beaconShopDao = new BeaconShopDao(db);
		beaconShopDao.setSoftDelete(false);
		beaconNotificationHisDao = new BeaconNotificationHisDao(db);
		beaconNotificationHisDao.setSoftDelete(false);
		newsDao = new NewsDao(db);
		eventDao = new EventDao(db);
		httpClient = new DefaultHttpClient();
		httpGet = new HttpGet();
		// Both cookie names are applied to the client here, before doInBackground issues the
		// request that needs them.
		CommonUtilities.webviewCookieTo(httpClient, "JSESSIONID");
		CommonUtilities.webviewCookieTo(httpClient, "AWSELBCORS");
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d(TAG, "doInBackground");

		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date;
			try {
				// Fallback timestamp for a table with no rows; the literal matches the pattern,
				// and a parse failure would still end in the outer RuntimeException catch.
				date = dateFormat.parse("1900-01-01 00:00:00");
			} catch (ParseException e1) {
				throw new RuntimeException(e1);
			}

			// 最後ダウンロード日を取得
			ShopEntity shop = shopDao.findByLatestUpdate();
			BeaconEntity beacon = beaconDao.findByLatestUpdate();
			ShopActionEntity shopAction = shopActionDao.findByLatestUpdate();
			BeaconActionEntity beaconAction = beaconActionDao.findByLatestUpdate();
			BeaconShopEntity beaconShop = beaconShopDao.findByLatestUpdate();
			BeaconNotificationHisEntity beaconNotificationHis = beaconNotificationHisDao.findByLatestUpdate();

			// Each table's newest row supplies its own timestamp, e.g. an empty beacon table sends
			// beaconUpdateTime=1900-01-01 00:00:00 while the shop table sends its latest update
			// time.
			Date shopDate = (shop != null) ? shop.getUpdateDatetime() : date;
			Date beaconDate = (beacon != null) ? beacon.getUpdateDatetime() : date;
			Date shopActionDate = (shopAction != null) ? shopAction.getUpdateDatetime() : date;
			Date beaconActionDate = (beaconAction != null) ? beaconAction.getUpdateDatetime() : date;
			Date beaconShopDate = (beaconShop != null) ? beaconShop.getUpdateDatetime() : date;
			// The notification history is keyed on its notification datetime, not an update
			// datetime.
			Date beaconNotificationHisDate = (beaconNotificationHis != null) ? beaconNotificationHis.getNotificationDatetime() : date;

			// JSONをダウンロード

			StringBuilder urlSb = new StringBuilder();
			urlSb.append("https://members.example/myPoint/coupon/viewGetShopBeaconList");
			urlSb.append("?t=");
			urlSb.append("YOUR_APP_REQUEST_KEY");
			urlSb.append("&shopUpdateTime=");
			// The formatted dates contain a space between date and time; downloadJson encodes it
			// before building the URI.
			urlSb.append(DateFormat.format("yyyy-MM-dd kk:mm:ss", shopDate));
			urlSb.append("&beaconUpdateTime=");
			urlSb.append(DateFormat.format("yyyy-MM-dd kk:mm:ss", beaconDate));
			urlSb.append("&shopActionUpdateTime=");
			urlSb.append(DateFormat.format("yyyy-MM-dd kk:mm:ss", shopActionDate));
			urlSb.append("&beaconActionUpdateTime=");
			urlSb.append(DateFormat.format("yyyy-MM-dd kk:mm:ss", beaconActionDate));
			urlSb.append("&beaconShopUpdateTime=");
			urlSb.append(DateFormat.format("yyyy-MM-dd kk:mm:ss", beaconShopDate));
			urlSb.append("&beaconNotifHisUpdateTime=");
			urlSb.append(DateFormat.format("yyyy-MM-dd kk:mm:ss", beaconNotificationHisDate));

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			String flg = CommonUtilities.getBrandAppFirstUpdateFlg(sharedPreferences);
			urlSb.append("&brandAppFirstUpdateFlg=");
			// onPostExecute resets this flag to "0" once the download and save have succeeded.
			urlSb.append(flg);

			publishProgress(10);
			JSONObject obj = downloadJson(urlSb.toString());

			publishProgress(26);

			// Yields 0 when the reply has no member id, and that 0 is still written to the
			// preferences.
			int memberId = extractMemberId(obj);
			CommonUtilities.setLoginMemberId(PreferenceManager.getDefaultSharedPreferences(mContext), memberId);

			MasterAdapter masterAdapter = new MasterAdapter(mContext, obj);
			masterAdapter.setOnSavedListener(new MasterAdapter.OnSaved() {
				@Override
				public void onSavedOnce() {
					// Runs once per save step inside MasterAdapter.save, adding 8 to the bar each
					// time.
					publishProgress(8);
				}
			});
			masterAdapter.save();
			mSucceeded = true;

			try {
				// Pauses half a second before the finally block hides the bar; an interruption is
				// only printed.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (RuntimeException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
		} finally {
			if (mProgress != null) {
				try {
					// Views must be touched on the UI thread, so hiding the bar is posted through
					// the handler rather than done here.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mProgress.setVisibility(View.INVISIBLE);
						}
					});
				} catch (RuntimeException e) {
					Log.w(TAG, e.toString());
				}
			}

			// Shuts down the client's connections on both success and failure, so this client
			// cannot make another request.
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Log.d(TAG, "onPostExecute");
		// Called whether or not the download succeeded.
		ShopListFactory.needsRecreate();
		if (mProgress != null) {
			try {
				mProgress.setVisibility(View.INVISIBLE);
			} catch (RuntimeException e) {
				Log.w(TAG, e.toString());
			}
		}

		if (mListener != null) {
			mListener.onPostDownload();
		}

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// This sets the flag sent as brandAppFirstUpdateFlg on the next sync, unless this one failed.
		if (mSucceeded) {
			CommonUtilities.editBrandAppFirstUpdateFlg(sharedPreferences, "0");
		}
	}

	/*
	 * マスタ情報のJSONをダウンロードする
	 */
	private JSONObject downloadJson(String url) {
		Log.d(TAG, url);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// Encodes only spaces; the URI constructor would reject the unencoded date-time
			// values.
			URI uri = new URI(url.replace(" ", "%20"));

			httpGet.setURI(uri);
			HttpResponse response = httpClient.execute(httpGet);
			// Any status below 400 counts as success, and the whole body is buffered in memory
			// before parsing; other statuses return null.
			if (response.getStatusLine().getStatusCode() < 400) {
				HttpEntity entity = response.getEntity();
				entity.writeTo(out);
				return new JSONObject(out.toString());
			} else {
				return null;
			}
		} catch (Exception e) {
			// Every failure, including URI, network and JSON errors, becomes this single message,
			// and the original cause is not attached.
			throw new RuntimeException("masterdata download error");
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		try {
			if (mProgress != null) {
				// Progress values are increments added to the current value, not absolute
				// positions; values[0] must be an Integer.
				mProgress.setProgress(mProgress.getProgress() + (Integer) values[0]);
			}
		} catch (RuntimeException e) {
			Log.d(TAG, e.toString());
		}
	}

	/**
	 * Expects a "memberId" array whose first element is an object with an int "memberId"; when
	 * that key is missing, 0 is returned.
	 */
	private int extractMemberId(JSONObject obj) {
		int memberId = 0;
		try {
			JSONArray jsonArray = obj.getJSONArray("memberId");
			JSONObject memberObj = (JSONObject) jsonArray.get(0);
			memberId = memberObj.getInt("memberId");
		} catch (JSONException e) {
			Log.d(TAG, "memberId not found");
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.d(TAG, "memberId not found");
		}
		return memberId;
	}

	public void setOnDownloadListener(OnDownloadListener listener) {
		mListener = listener;
	}
}
