/*
 * Tracks the serving cell and its radio readings on an Android device and pushes each valid
 * reading to a ResultListener as a CellEvent. run() registers the inner PhoneStateHandler with
 * TelephonyManager and starts a Timer that asks for a cell location update every interval
 * milliseconds. The onCellLocationChanged callback that follows reads the registered cell, fills
 * the shared fields, resolves cell details through a memory cache, the local database and a remote
 * search, then calls reportCellData. The other callbacks only refresh fields that the next report
 * picks up, and stopThread unregisters the listener and cancels the timer.
 */
package app.network2;

import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnelix.mobiqos.application.Logger;
import com.telnelix.mobiqos.data.model.CellDataInfo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.model.ApiResponse;
import app.util.AppConfig;
import app.util.CellDataDao;
import app.util.NetworkUtils;
import app.util.RestClient;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellSignalTask implements Runnable {

	String tag = "SignalStrengthTask";
	TelephonyManager telephony;
	PhoneStateHandler phoneListener;
	Timer timer;
	/**
	 * Cleared by stopThread; after that run() returns at once and the timer task cancels its own
	 * timer.
	 */
	boolean running = true;
	Context context;
	/**
	 * Last signal level in dBm, written by both onCellLocationChanged and
	 * onSignalStrengthsChanged; reportCellData emits only while it is negative.
	 */
	int signalDbm;
	int cellSector;
	int enbId;
	int areaCode;
	/**
	 * Details for the current cellKey, set by updateCellName and copied into each CellEvent; stays
	 * null when no lookup found the cell.
	 */
	CellDataInfo cellData = new CellDataInfo();
	/**
	 * Timer period in milliseconds between cell location update requests.
	 */
	int interval = 5000;
	ResultListener listener;
	/**
	 * Maps a cellKey to its looked-up details; a null value records a failed lookup, and the whole
	 * map is cleared once it holds 500 entries.
	 */
	HashMap<String, CellDataInfo> cellCache;
	String operator = "";
	String operatorName = "";
	String networkType = "";
	String radioGeneration = "";
	String userToken;
	String rsrq = "";
	String timingAdvance = "";
	public String rssnr = "";
	public String cqi = "";
	public String earfcn = "";
	public String psc = "";
	/**
	 * Lookup key: eNB id and sector for LTE, area code and cell id for GSM and WCDMA.
	 */
	public String cellKey = "";
	public String pci = "";
	public String bsic = "";
	int ci;
	/**
	 * Previous report, compared with the new one to tag operator or cell changes.
	 */
	CellEvent lastResult;
	
	String userId = "";

	public CellSignalTask(Context context) {
		this.context = context;
		telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		phoneListener = new PhoneStateHandler();
		cellCache = new HashMap<String, CellDataInfo>();

	}

	/**
	 * Copies the current field snapshot into a CellEvent and hands it to the listener, but only
	 * when signalDbm is negative, so a reading of 0 is dropped. The event code marks a change from
	 * the previous report: RO plus the old and new generation when the operator changed, otherwise
	 * CR plus both generations when the cell key changed; for example a 4G to 3G handover on the
	 * same operator gives CR4G3G. A previous report with an empty operator or cell id never yields
	 * that code. The argument is not read.
	 */
	private void reportCellData(boolean cellDataChanged) {

		if (signalDbm < 0) {
			CellEvent evCellData = new CellEvent(this);
			evCellData.cellData = cellData;
			evCellData.quality = rsrq;
			evCellData.level = signalDbm;
			evCellData.lac = areaCode;
			evCellData.ci = cellSector;
			evCellData.nodeId = enbId;
			evCellData.operator = operator;
			evCellData.netType = networkType;
			evCellData.operatorName = operatorName;
			evCellData.cellType = radioGeneration;
			evCellData.lteSnr = rssnr;
			evCellData.lteCqi = cqi;
			evCellData.arfcn = earfcn;
			evCellData.psc = psc;
			evCellData.cellId = cellKey;
			evCellData.ltePci = pci;
			evCellData.bsic = bsic;
			evCellData.ta = timingAdvance;
			evCellData.event = "";
			evCellData.date = new Date();
			
			if(lastResult != null) {
				if(lastResult.operator.equals("") == false && evCellData.operator.equals(lastResult.operator) == false) {
					evCellData.event = "RO" + lastResult.cellType + evCellData.cellType;
				}else if(lastResult.cellId.equals("") == false && evCellData.cellId.equals(lastResult.cellId) == false) {
					evCellData.event = "CR" + lastResult.cellType + evCellData.cellType;
				}
			}
			
			// Stored before dispatch, so the next report compares against this one even if the
			// listener throws.
			lastResult = evCellData;
			
			listener.onResult(evCellData);

		}
	}

	// Search current cell info from site
	private CellDataInfo fetchCellInfo(String cellId) {
		// Blocking lookup on the calling thread: posts the cell id with IncludeNearest 0 and maps
		// the CellInfo object of a code-0 response into a CellDataInfo. A non-zero code, a missing
		// field or any exception leaves the result null.
		CellDataInfo cellData = null;
		try {
			RestClient rest = new RestClient();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("CellId", cellId);
			jsonObj.put("IncludeNearest", "0");
			jsonObj.put("UserId", userId);
			ApiResponse restRet = rest.postJsonForResult("/api/cell/search",
					userToken, jsonObj);
			if (restRet.code == 0) {
				JSONObject payload = (JSONObject) restRet.payload;

				jsonObj = payload.getJSONObject("CellInfo");

				Gson gson = new Gson();
				cellData = gson.fromJson(jsonObj.toString(),
						CellDataInfo.class);

			}

		} catch (Exception ex) {
			// lookup failures yield null
		}
		return cellData;
	}

	/**
	 * Resolves cellData for cellKey. A cached value is reused directly; a cached null counts a
	 * miss in retryCounts, and when the count reaches 5 the cache entry is dropped so the next
	 * call searches again. An uncached key is read from the local database and, with a network,
	 * checked against the remote search: a remote hit for an unknown cell is inserted and its
	 * neighbours fetched, and a differing CellKey triggers an update.
	 */
	void updateCellName(String cellKey) {
		try {
			if (cellCache == null) {
				cellCache = new HashMap<String, CellDataInfo>();
			}

			// The whole cache is dropped at 500 keys rather than evicting single entries.
			if (cellCache.size() >= 500) { // Maxsize
				cellCache.clear();
			}

			int retryCount = 0;
			if (cellCache.containsKey(cellKey)) {
				cellData = cellCache.get(cellKey);

				if (cellData == null) {
					// check before search again
					if (retryCounts.containsKey(cellKey)) {
						retryCount = retryCounts.get(cellKey);
						retryCount++;

						if (retryCount == 5) {
							cellCache.remove(cellKey);
							// The counter restarts at 1 while the entry is removed, so the next
							// call for this key goes back to the database and remote search.
							retryCount = 1;
						}
					} else {
						retryCount = 1;
					}

					this.retryCounts.put(cellKey, retryCount);
					return;
				}
			} else {
				// The local copy is what remains when there is no network or the remote search
				// returns nothing.
				cellData = CellDataDao.findCellData(context, cellKey);
				if (NetworkUtils.hasNetwork(context) == true) {
					CellDataInfo ci = fetchCellInfo(cellKey);

					if (cellData == null && ci != null) {
						// Insert database
						cellData = ci;

						CellDataDao.insertCellData(context, ci);
						fetchRelativeCells(cellKey);
					} else if (cellData != null && ci != null
							&& cellData.CellKey.equalsIgnoreCase(ci.CellKey) == false) {
						// Update database
						cellData = ci;
						CellDataDao.updateCellData(context, ci);
					}
				}

				// Null results are cached as well, which routes later calls for this key into the
				// retry counting above.
				cellCache.put(cellKey, cellData);
			}

		} catch (Exception e) {
			Log.e(tag + " UpdateCellName ", e.toString());
		}
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	// Stores the cells near the given one that are not in the database yet
	void fetchRelativeCells(final String cellKey) {
		// Same search as fetchCellInfo but with IncludeNearest 1 and sent asynchronously; the
		// callback runs on an OkHttp thread and inserts each cell of the OtherCells array whose
		// CellId is not yet in the local database.
		try {
			RestClient rest = new RestClient();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("CellId", cellKey);
			jsonObj.put("IncludeNearest", "1");
			jsonObj.put("UserId", userId);
			rest.postAsync("/api/cell/search", userToken, jsonObj,
					new Callback() {

						@Override
						public void onFailure(Call call, IOException e) {
							Log.e("getRelativeCells onFailure", e.toString());

						}

						@Override
						public void onResponse(Call call, Response response)
								throws IOException {
							try {
								ApiResponse result = RestClient
										.parseRestResult(response.body().string());

								if (result.code == 0) {
									JSONObject payload = (JSONObject) result.payload;
									JSONArray jsPayload = payload
											.getJSONArray("OtherCells");

									Gson gson = new Gson();
									ArrayList<CellDataInfo> otherCells = gson
											.fromJson(jsPayload.toString(),
													new TypeToken<ArrayList<CellDataInfo>>() {
													}.getType());
									for (CellDataInfo relateCelInfo : otherCells) {
										// A failure on one neighbour is logged and the loop moves
										// on to the next.
										try {
											if (CellDataDao.findCellData(
													context,
													relateCelInfo.CellId) == null) {
												CellDataDao
														.insertCellData(
																context,
																relateCelInfo);
											}

										} catch (Exception e) {
											Log.e("getRelativeCells Insert cell",
													e.toString());
										}

									}
								}
							} catch (JSONException e) {
								Log.e("getRelativeCells", e.toString());
							}
						}
					});
		} catch (Exception ex) {
			Log.e("getRelativeCells", ex.toString());
		}

	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}
	
	/**
	 * run() must have been called first, since it creates the timer cancelled here. Unregisters
	 * the phone listener with LISTEN_NONE; because running stays false, a later run() does
	 * nothing.
	 */
	public void stopThread() {
		Log.e(tag, "stopThread");
		running = false;
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		timer.cancel();
		timer.purge();

		phoneListener = null;
		timer = null;
	}

	@Override
	public void run() {
		if (running == false) {
			return;
		}

		// Subscribes to cell location, call, data connection, signal strength, service state, data
		// activity and cell info changes.
		telephony.listen(phoneListener,
				PhoneStateListener.LISTEN_CELL_LOCATION
						| PhoneStateListener.LISTEN_CALL_STATE
						| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
						| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
						| PhoneStateListener.LISTEN_SERVICE_STATE
						| PhoneStateListener.LISTEN_DATA_ACTIVITY
						| PhoneStateListener.LISTEN_CELL_INFO);

		// init timer task
		timer = new Timer();

		// start timer
		timer.schedule(new LocationUpdateTask(), 0, interval);

	}

	/**
	 * Fires every interval milliseconds from time 0 and asks the platform for a fresh cell
	 * location, prompting onCellLocationChanged; once running is false it cancels the timer
	 * itself.
	 */
	class LocationUpdateTask extends TimerTask {
		@Override
		public void run() {

			try {
				CellLocation.requestLocationUpdate();
			} catch (Exception ex) {
				Log.e("UpdateTimerTask", ex.toString());
			}
			if (!running) {
				timer.cancel();
				timer.purge();
			}
		}
	}

	/**
	 * Per cellKey count of misses served from a cached null, used by updateCellName to decide when
	 * to search again.
	 */
	HashMap<String, Integer> retryCounts = new HashMap<String, Integer>();

	/**
	 * Receives telephony callbacks and writes the outer task's shared fields; only
	 * onCellLocationChanged produces a report.
	 */
	private class PhoneStateHandler extends PhoneStateListener {

		/**
		 * From Android N the data network type is used, falling back to the voice type when data
		 * reports unknown. When the network gives no operator name, it is looked up in
		 * AppConfig.operatorNames by the MCC+MNC code.
		 */
		public void refreshNetworkInfo() {

			try {
				int networkId = 0;
				// ---get network type---
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					networkId = telephony.getDataNetworkType();
					if (networkId == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
						networkId = telephony.getVoiceNetworkType();
					}
				} else {
					networkId = telephony.getNetworkType();
				}

				networkType = NetworkUtils.getNetworkTypeName(networkId);

				operator = telephony.getNetworkOperator();
				operatorName = telephony.getNetworkOperatorName();
				if (operatorName.equals("")) {
					operatorName = AppConfig.operatorNames.get(operator);
				}
				String cellType = NetworkUtils.getNetworkGeneration(networkId);

				// Filled here only while still empty; once onCellLocationChanged has set the
				// generation from the registered cell, that value stays.
				if (radioGeneration.equals("") && !cellType.equals("UNKNOWN")) {
					radioGeneration = cellType;
				}
			} catch (SecurityException e) {
				Log.d("getNetworkInfo", e.toString());
			}
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			try {
				Log.e("onCallStateChanged", "" + state);
				refreshNetworkInfo();
			} catch (SecurityException e) {
				Log.e("onCallStateChanged", e.toString());
			}

		}

		/**
		 * Only logs each entry; the report path reads cell info itself in onCellLocationChanged.
		 */
		@Override
		public void onCellInfoChanged(List<CellInfo> cellInfo) {
			Log.i("CellListener", "onCellInfoChanged(List<CellInfo> cellInfo) ");
			super.onCellInfoChanged(cellInfo);
			if (cellInfo == null) {

				return;
			}
			for (CellInfo c : cellInfo) {
				Log.i("CellListener", " c = " + c);
			}
		}

		// check cell location change
		@Override
		public void onCellLocationChanged(CellLocation location) {

			// Uses the first registered entry of getAllCellInfo and returns without a report if
			// none is registered. Fills the fields for LTE, GSM or WCDMA; any other type leaves
			// the previous values in place.
			try {
				Logger.debug(tag, location.toString());

				List<CellInfo> cellInfoList = telephony.getAllCellInfo();

				if (cellInfoList == null) {
					Log.e(tag, "cellInfoList null");

				} else {
					// Pick first-index
					CellInfo cellInfo = cellInfoList.get(0);
					boolean finded = false;
					for (CellInfo info : cellInfoList) {
						if (info.isRegistered()) {
							cellInfo = info;
							// found cell info.
							finded = true;
							break;
						}

					}

					if (finded == false) {
						return;
					}

					if (cellInfo instanceof CellInfoLte) {
						CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
						CellSignalStrengthLte lteSignal = cellInfoLte
								.getCellSignalStrength();
						CellIdentityLte lteIdentity = cellInfoLte
								.getCellIdentity();

						ci = lteIdentity.getCi();
						// The LTE cell identity splits into eNB id (upper bits) and sector (low 8
						// bits): ci 12345678 gives enbId 48225 and sector 78, so cellKey is
						// 48225-78.
						int enodeid = ci >> 8;
						int cellId = ci - (enodeid * 256);
						int tac = lteIdentity.getTac();

						enbId = enodeid;
						cellSector = cellId;
						areaCode = tac;
						cellKey = String.valueOf(enbId) + "-"
								+ String.valueOf(cellSector);
						pci = String.valueOf(lteIdentity.getPci());
						earfcn = String.valueOf(lteIdentity.getEarfcn());
						timingAdvance = String.valueOf(lteSignal.getTimingAdvance());
						// The RSRP, RSRQ, RSSNR and CQI getters are used from Android O; older
						// releases use getDbm and leave the others empty.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							rsrq = String.valueOf(lteSignal.getRsrq());
							signalDbm = lteSignal.getRsrp();
							rssnr = String.valueOf(lteSignal.getRssnr());
							cqi = String.valueOf(lteSignal.getCqi());
							// Integer.MAX_VALUE is the platform's unavailable marker, reported as
							// an empty string.
							if (cqi.equals(String.valueOf(Integer.MAX_VALUE))) {
								cqi = "";
							}
						} else {
							rsrq = "";
							signalDbm = lteSignal.getDbm();
							rssnr = "";
							cqi = "";
						}
						bsic = "";
						psc = "";
						radioGeneration = "4G";
					} else if (cellInfo instanceof CellInfoGsm) {
						CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
						CellSignalStrengthGsm gsmSignal = cellInfoGsm
								.getCellSignalStrength();
						CellIdentityGsm gsmIdentity = cellInfoGsm
								.getCellIdentity();

						int cid = gsmIdentity.getCid();
						// Integer division splits cid at 65536 into a high part kept in enbId and
						// a low 16-bit sector; cid 131073 gives enbId 2 and sector 1, and with LAC
						// 1001 the key is 1001-1.
						int enodeid = Math.round(cid / 65536);
						int cellId = cid - (enodeid * 65536);
						int tac = gsmIdentity.getLac();

						cellSector = cellId;
						areaCode = tac;
						enbId = enodeid;
						cellKey = String.valueOf(areaCode) + "-"
								+ String.valueOf(cellSector);
						signalDbm = gsmSignal.getDbm();
						rsrq = "";
						earfcn = String.valueOf(gsmIdentity.getArfcn());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							timingAdvance = String.valueOf(gsmSignal.getTimingAdvance());
						}else {
							timingAdvance = "";
						}
						bsic = String.valueOf(gsmIdentity.getBsic());
						rssnr = "";
						cqi = "";
						pci = "";
						radioGeneration = "2G";
					} else if (cellInfo instanceof CellInfoWcdma) {
						CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
						CellSignalStrengthWcdma wcdmaSignal = cellInfoWcdma
								.getCellSignalStrength();
						CellIdentityWcdma wcdmaIdentity = cellInfoWcdma
								.getCellIdentity();

						// Same 65536 split and LAC-based key as GSM.
						int cid = wcdmaIdentity.getCid();
						int enodeid = Math.round(cid / 65536);
						int cellId = cid - (enodeid * 65536);
						int tac = wcdmaIdentity.getLac();

						cellSector = cellId;
						areaCode = tac;
						enbId = enodeid;
						cellKey = String.valueOf(areaCode) + "-"
								+ String.valueOf(cellSector);
						signalDbm = wcdmaSignal.getDbm();
						earfcn = String.valueOf(wcdmaIdentity.getUarfcn());
						radioGeneration = "3G";
						psc = String.valueOf(wcdmaIdentity.getPsc());
						rssnr = "";
						rsrq = "";
						cqi = "";
						pci = "";
						timingAdvance = "";
						// Ec/No is read only from Android R and stored in rsrq; the unavailable
						// marker and 0 leave it empty.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							int ecno = wcdmaSignal.getEcNo();
							if (ecno != Integer.MAX_VALUE && ecno != 0) {
								rsrq = String.valueOf(wcdmaSignal.getEcNo());
							}
						}
					}

					// report once a valid area code is known
					if (areaCode > 0) {
						// Network info is refreshed and cell details resolved before reporting,
						// because reportCellData copies operator, type and cellData as they stand.
						refreshNetworkInfo();

						updateCellName(cellKey);
						reportCellData(false);

					}
				}

				super.onCellLocationChanged(location);
			} catch (SecurityException e) {
				Log.e("SignalStrenghTask onCellLocationChanged", e.toString());
			} catch (Exception e) {
				Log.e("SignalStrenghTask onCellLocationChanged", e.toString());
			}

		}

		@Override
		public void onDataActivity(int direction) {
			super.onDataActivity(direction);
			try {
				refreshNetworkInfo();
			} catch (SecurityException e) {
				Log.e("onDataActivity", e.toString());
			}
		}

		@Override
		public void onDataConnectionStateChanged(int state) {
			super.onDataConnectionStateChanged(state);

		}

		/**
		 * This two-argument form refreshes network info; the one-argument overload above only
		 * calls super.
		 */
		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			super.onDataConnectionStateChanged(state, networkType);
			try {
				Log.e("onDataConnectionStateChanged", state + ","
						+ networkType);
				refreshNetworkInfo();
			} catch (SecurityException e) {
				Log.e("onDataConnectionStateChanged", e.toString());
			}

		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);

			try {
				refreshNetworkInfo();
			} catch (SecurityException e) {
				Log.e("onServiceStateChanged", e.toString());
			}
		}

		// check signal strength change
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			// Updates signal fields without emitting an event; the next location report carries
			// them unless it overwrites them with its own readings.
			try {
				super.onSignalStrengthsChanged(signalStrength);
				Log.d("onSignalStrengthsChanged Tel.getNetworkType() ",
						NetworkUtils.getNetworkTypeName(telephony
								.getNetworkType()));
				String whichNetwork = "";
				if (telephony.getDataNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
					whichNetwork = "LTE";
					// LTE values are read by reflection, matching public SignalStrength methods by
					// name, so a missing getter is skipped; each value is taken from its toString
					// form.
					Method[] methods = SignalStrength.class.getMethods();

					try {
						for (Method mthd : methods) {

							if (mthd.getName().equals("getLteRsrp")) {
								// In LTE signalDbm holds RSRP.
								signalDbm = Integer.parseInt(mthd.invoke(
										signalStrength).toString());
							} else if (mthd.getName().equals("getLteRsrq")) {
								rsrq = mthd.invoke(signalStrength).toString();
							} else if (mthd.getName().equals("getLteRssnr")) {
								rssnr = mthd.invoke(signalStrength).toString();

							} else if (mthd.getName().equals("getLteCqi")) {
								cqi = mthd.invoke(signalStrength).toString();
								if (cqi.equals(String.valueOf(Integer.MAX_VALUE))) {
									cqi = "";
								}
							}

						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					Log.i("onSignalStrengthsChanged getCdmaEcio",
							String.valueOf(signalStrength.getCdmaEcio()));

				} else {
					// GSM radio
					signalDbm = NetworkUtils.rssiFromAsu(signalStrength
							.getGsmSignalStrength());
					whichNetwork = "GSM";
				}

				Log.i("onSignalStrengthsChanged", whichNetwork);

				Log.i("onSignalStrengthsChanged getCdmaEcio",
						String.valueOf(signalStrength.getCdmaEcio()));

				refreshNetworkInfo();

			} catch (SecurityException e) {
				Log.e("SignalStrenghTask SecurityException", e.toString());
			} catch (Exception e) {
				Log.e("SignalStrenghTask onSignalStrengthsChanged",
						e.toString());
			}

		}
	}
}
