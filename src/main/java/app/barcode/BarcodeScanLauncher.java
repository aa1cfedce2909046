/*
 * Collects display options for a live barcode scanning screen through setters, then, when the
 * service starts, packs them into an Intent and opens that screen so its result returns to the
 * hosting activity. The setters must be called before onStart, because the values are read only at
 * launch. An option left unset is still passed, as null, or as false for the torch.
 */
package app.barcode;

import android.content.Context;
import android.content.Intent;

import com.obrolio.android.qrcodeservice.kotlin.LiveBarcodeScanningActivity;

import app.service.BaseService;

public abstract class BarcodeScanLauncher extends BaseService {
    private String statusMessage;
    private boolean torchEnabled=false;
    private String pointCameraToastText=null;
    private String actionBarTitle=null;
    private String confirmButtonText=null;
    private String cancelButtonText=null;
    /**
     * Passed to startActivityForResult; the hosting activity tells this scan's result apart by
     * this code, which stays 0 unless set.
     */
    private int requestCode=0;

    public BarcodeScanLauncher(Context context,String serviceCode) {
        super(context, serviceCode);
    }

    public void setPointCameraToastText(String pointCameraToastText) {
        this.pointCameraToastText = pointCameraToastText;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setTorchEnabled(boolean torchEnabled) {
        this.torchEnabled = torchEnabled;
    }

    @Override
    public void onStart() {
        // Each option travels as an Intent extra under a fixed key string; the reading side must
        // use the same keys.
        Intent intent = new Intent(getContext(), LiveBarcodeScanningActivity.class);
        intent.putExtra("statusMessage",statusMessage);
        intent.putExtra("torchStatus",torchEnabled);
        intent.putExtra("pointCameraToastText",pointCameraToastText);
        intent.putExtra("actionBarTitle",actionBarTitle);
        intent.putExtra("confirmBarcodeButtonText",confirmButtonText);
        intent.putExtra("cancelBarcodeButtonText",cancelButtonText);
        // Uses getActivity() because startActivityForResult belongs to Activity, so the result
        // goes to that activity's onActivityResult and not to this class.
        getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void onStop() {

    }

    public void setActionBarTitle(String actionBarTitle) {
        this.actionBarTitle = actionBarTitle;
    }

    public void setCancelButtonText(String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
    }

    public void setConfirmButtonText(String confirmButtonText) {
        this.confirmButtonText = confirmButtonText;
    }
}
