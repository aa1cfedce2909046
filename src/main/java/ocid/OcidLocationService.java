/*
 * Scans the serving cell and neighbouring GSM and LTE cells through TelephonyManager and delivers
 * each scan as a CellList through deliverResult. onStart reads the cell location once, starts a
 * listener that keeps the latest GSM signal strength in a shared field, and schedules the first
 * scan two seconds later on a Handler. In continuous mode each scan schedules the next one five
 * seconds later. onStop cancels the pending scan and releases the listener and telephony
 * references.
 */
package ocid;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import app.service.BaseService;
import app.service.ServiceResult;
import app.log.AppLogger;

public class OcidLocationService extends BaseService {

	private Context context;
	TelephonyManager telephony;
	ScanHandler scanHandler;
	GsmCellLocation gsmLocation;
	CdmaCellLocation cdmaLocation;
	private boolean continuousMode = false;
	int signalStrength = 0;
	private SignalListener signalListener;
	private AppLogger logger;
	
	public OcidLocationService(Context context, String callbackUri) {
		super(context, callbackUri);
		this.context = context;

		logger = new AppLogger(context);
		logger.initialize();
		this.log(Log.INFO,"OCIDLocationService","service initialized!");
	}
	
	private class SignalListener extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			// Written on signal callbacks and read by the next scan as the serving cell's signal;
			// it stays 0 until the first callback.
			OcidLocationService.this.signalStrength = signalStrength.getGsmSignalStrength();
		}
	}
	
	/**
	 * Sums the absolute signal differences of cells whose ids appear in both lists: from {1:10,
	 * 2:5} and to {1:7} gives 3. Each matching pair counts, so a repeated id adds once per match;
	 * lists sharing no id, or an empty list, give Integer.MAX_VALUE.
	 */
	public static int cellDistance(CellList from, CellList to) {
		int res = 0;
		boolean common = false;
		for(Iterator it = from.iterator();it.hasNext();) {
			CellRecord fromC = (CellRecord)it.next();
			for (CellRecord toC :(Iterable<CellRecord>)to) {
				if (fromC.cellId == toC.cellId) {
					res += Math.abs(fromC.signal - toC.signal);
					common = true;
				}
			}
		}
		if (!common) {
			//nincs kozos cella, vegtelen tavolsag
			res = Integer.MAX_VALUE;
		}
		return res;
	}

	/**
	 * Parses lines of the form "cellId;lac;signal"
	 * @param answer the text to parse
	 * @return A cellList object with the parsed celllist
	 */
	public static CellList parseCells(String answer) {
		CellList res = new CellList();
		String[] lines = answer.split("\n");
		// One try wraps the whole loop, so the first bad line ends parsing and keeps only the
		// cells before it: "1;2;3\n4;5" yields one cell, and an empty string yields none.
		try {
			for (String line: lines) {
				String[] parts = line.split(";");
				int cellId = Integer.parseInt(parts[0]);
				int lac = Integer.parseInt(parts[1]);
				int signal = Integer.parseInt(parts[2]);
				CellRecord cell = new CellRecord();
				cell.cellId = cellId;
				cell.lac= lac;
				cell.signal = signal;
				res.add(cell);		
			}
					
		} catch (Exception e) {
			Log.e("OCIDLocationService",e.getMessage(),e);
		}		
		return res;
	}

	public boolean hasNetworkOperator() {
		TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return (tel.getNetworkOperator() != null && !tel.getNetworkOperator().equals(""));
	}
	
	public void setContinuousMode(boolean continuousMode) {
		log(Log.INFO,"OCIDLocationService","ContinuousMode = " + continuousMode);

		this.continuousMode = continuousMode;
	}
	
	public void log(int priority,String tag, String msg) {
		if (logger!= null) { 
			logger.log(priority,tag, msg);
		}
	}

	@Override
	public void onStart() {
		this.log(Log.INFO,"OCIDLocationService","service started!");
		this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The cell location is read only here, so every later scan reports the serving cell as it
		// was at start.
		if (telephony.getCellLocation() instanceof GsmCellLocation) {
			this.gsmLocation = (GsmCellLocation)telephony.getCellLocation();
		} else if (telephony.getCellLocation() instanceof CdmaCellLocation) {
			this.cdmaLocation = (CdmaCellLocation)telephony.getCellLocation();
		}
		this.signalListener = new SignalListener();
		telephony.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		this.scanHandler = new ScanHandler();
		this.scanHandler.scheduleScan(2000);
	}
	
	class ScanHandler extends Handler {
		
		
		public void scheduleScan(long delay) {
			// Removing any queued scan first keeps at most one scan pending, however often this is
			// called.
			this.removeMessages(0);
			this.sendMessageDelayed(this.obtainMessage(0),delay);
		}
		

		@Override
		public void handleMessage(Message msg) {
			try {
				CellList result = new CellList();

				String networkOperator = telephony.getNetworkOperator();
				String mcc = "";
				String mnc = "";
				int cell = 0;
				int lac = 0;
				// The operator string is split after its third character; a null or shorter string
				// throws and the scan is skipped.
				mcc = networkOperator.substring(0, 3);
				mnc = networkOperator.substring(3);
				
				// With neither location captured, the serving cell is recorded with id and lac 0.
				if (gsmLocation != null ) {
					cell = gsmLocation.getCid();
					lac = gsmLocation.getLac(); 
				} else if (cdmaLocation != null) {
					cell = cdmaLocation.getBaseStationId();
					lac = cdmaLocation.getNetworkId();
				}
				CellRecord mainCell = new CellRecord();
				mainCell.cellId = cell;
				mainCell.lac = lac;
				// The serving cell's signal is the GSM strength from the listener, while the
				// neighbours below use the ASU level.
				mainCell.signal = signalStrength;
				result.add(mainCell);
				List<CellInfo> neighbours = telephony.getAllCellInfo();
				if (neighbours != null && neighbours.size() > 0) {
					for (CellInfo neighbour :neighbours) {
						if (neighbour instanceof CellInfoGsm) {
							CellIdentityGsm identity = ((CellInfoGsm) neighbour).getCellIdentity();
							CellSignalStrengthGsm signalStrength = ((CellInfoGsm) neighbour).getCellSignalStrength();
							// Cells with id 0 or 65535, or with the serving cell's id, are left
							// out, so the serving cell is not listed twice; the LTE branch applies
							// the same rule using ci and tac.
							if (identity.getCid() != 0 && identity.getCid() != 65535 && identity.getCid() != mainCell.cellId) {
								CellRecord newCell = new CellRecord();
								newCell.cellId = identity.getCid();
								newCell.lac = identity.getLac();
								newCell.signal = signalStrength.getAsuLevel();
								result.add(newCell);
							}
						} else if (neighbour instanceof CellInfoLte) {
							CellIdentityLte identity = ((CellInfoLte) neighbour).getCellIdentity();
							CellSignalStrengthLte signalStrength = ((CellInfoLte) neighbour).getCellSignalStrength();
							if (identity.getCi() != 0 && identity.getCi() != 65535 && identity.getCi() != mainCell.cellId) {
								CellRecord newCell = new CellRecord();
								newCell.cellId = identity.getCi();
								newCell.lac = identity.getTac();
								newCell.signal = signalStrength.getAsuLevel();
								result.add(newCell);
							}
						}
					}
				}
	
				deliverResult(new ServiceResult(result));
					
			} catch (Exception e) {
				// a failed scan is skipped
			}                
        	// Rescheduling is outside the try, so in continuous mode a failed scan still leads to
        	// the next one five seconds later.
        	if (continuousMode) {
        		scheduleScan(5000);
        	}
		}
		
	}

	@Override
	public void onStop() {
		this.log(Log.INFO,"OCIDLocationService", "service stopped!");		
        // The pending scan is removed before the handler is dropped so no queued scan runs
        // afterwards; LISTEN_NONE then stops the signal callbacks.
        this.scanHandler.removeMessages(0);
        this.scanHandler = null;
        this.telephony.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        this.signalListener = null;
        this.telephony = null;
        this.gsmLocation = null;
        this.cdmaLocation = null;
	}

}
