/*
 * Converts an HTML string into a PDF file by loading it in an off-screen WebView and driving the
 * WebView's print document adapter directly. convert checks its arguments, stores them in the
 * fields of the single shared instance, sets the busy flag and posts run to the main looper. run
 * rewrites cid: references to local file URIs, adds landscape CSS when asked, and loads the HTML.
 * When the page finishes, it lays the page out with getDefaultPrintAttrs and writes all pages into
 * a descriptor opened on the target file. Closing that descriptor dismisses the dialog, resets
 * state through destroy and calls onPdfCreated.
 */
package android.print;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util2.NumberUtils2;

import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.internal.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PDFConverter implements Runnable {
    public static final String ORIENTATION_LANDSCAPE = "landscape";
    public static final String ORIENTATION_PORTRAIT = "portrait";

    private static final String TAG = PDFConverter.class.getCanonicalName();

    /**
     * Every caller of getInstance shares this object, and all conversion state lives in its
     * fields, which is why convert refuses to start while one is running.
     */
    private static PDFConverter sInstance;
    /**
     * Maps an attachment key to a file path; run uses it to rewrite cid: references in the HTML.
     */
    private HashMap<String, String> mAttachments;
    private Context mContext;
    private File mPdfFile;
    private String mHtmlString;
    private WebView mWebView;
    /**
     * Set by convert and cleared only by destroy; while true, further convert calls do nothing.
     */
    private boolean mIsCurrentlyConverting;
    /**
     * Called on the main thread once the output descriptor is closed.
     */
    private PDFOperations pdfOperationsListener;
    private PrintDocumentAdapter documentAdapter = null;
    /**
     * Only ORIENTATION_LANDSCAPE changes the output; any other value, including null, gives
     * portrait.
     */
    private String mOrientation;
    /**
     * Must be one of the names getMediaSize knows. A blank argument to convert leaves the previous
     * value, so a size given to one conversion carries over to later ones that pass none.
     */
    private String pageSize = "ISO_A4";
    private ProgressDialog progressDialog;

    /**
     * Instances come only from getInstance.
     */
    private PDFConverter() {
    }

    private String addLandscapeCssCode(String htmlString) {
        return htmlString + "<STYLE type='text/css'>" + "@media print{@page {size: landscape}}</STYLE>";
    }

    /**
     * Synchronized so that two threads making the first call still get the same instance.
     */
    public static synchronized PDFConverter getInstance() {
        if (sInstance == null) {
            sInstance = new PDFConverter();
        }
        return sInstance;
    }

    /**
     * Matches the name exactly and case-sensitively, so "iso_a4" or " ISO_A4" fall to the default
     * branch.
     */
    private PrintAttributes.MediaSize getMediaSize(String pageSize) {
        switch (pageSize) {
            case "ISO_A0":
                return PrintAttributes.MediaSize.ISO_A0;
            case "ISO_A1":
                return PrintAttributes.MediaSize.ISO_A1;
            case "ISO_A2":
                return PrintAttributes.MediaSize.ISO_A2;
            case "ISO_A3":
                return PrintAttributes.MediaSize.ISO_A3;
            case "ISO_A4":
                return PrintAttributes.MediaSize.ISO_A4;
            case "ISO_A5":
                return PrintAttributes.MediaSize.ISO_A5;
            case "ISO_A6":
                return PrintAttributes.MediaSize.ISO_A6;
            case "ISO_A7":
                return PrintAttributes.MediaSize.ISO_A7;
            case "ISO_A8":
                return PrintAttributes.MediaSize.ISO_A8;
            case "ISO_A9":
                return PrintAttributes.MediaSize.ISO_A9;
            case "ISO_A10":
                return PrintAttributes.MediaSize.ISO_A10;
            case "ISO_B0":
                return PrintAttributes.MediaSize.ISO_B0;
            case "ISO_B1":
                return PrintAttributes.MediaSize.ISO_B1;
            case "ISO_B2":
                return PrintAttributes.MediaSize.ISO_B2;
            case "ISO_B3":
                return PrintAttributes.MediaSize.ISO_B3;
            case "ISO_B4":
                return PrintAttributes.MediaSize.ISO_B4;
            case "ISO_B5":
                return PrintAttributes.MediaSize.ISO_B5;
            case "ISO_B6":
                return PrintAttributes.MediaSize.ISO_B6;
            case "ISO_B7":
                return PrintAttributes.MediaSize.ISO_B7;
            case "ISO_B8":
                return PrintAttributes.MediaSize.ISO_B8;
            case "ISO_B9":
                return PrintAttributes.MediaSize.ISO_B9;
            case "ISO_B10":
                return PrintAttributes.MediaSize.ISO_B10;
            case "ISO_C0":
                return PrintAttributes.MediaSize.ISO_C0;
            case "ISO_C1":
                return PrintAttributes.MediaSize.ISO_C1;
            case "ISO_C2":
                return PrintAttributes.MediaSize.ISO_C2;
            case "ISO_C3":
                return PrintAttributes.MediaSize.ISO_C3;
            case "ISO_C4":
                return PrintAttributes.MediaSize.ISO_C4;
            case "ISO_C5":
                return PrintAttributes.MediaSize.ISO_C5;
            case "ISO_C6":
                return PrintAttributes.MediaSize.ISO_C6;
            case "ISO_C7":
                return PrintAttributes.MediaSize.ISO_C7;
            case "ISO_C8":
                return PrintAttributes.MediaSize.ISO_C8;
            case "ISO_C9":
                return PrintAttributes.MediaSize.ISO_C9;
            case "ISO_C10":
                return PrintAttributes.MediaSize.ISO_C10;
            default:
                // Throwing null raises a NullPointerException, so an unknown page size stops the
                // layout step on the main thread.
                throw null;

        }
    }

    /**
     * Returns null when creating or opening the file throws, after logging it; onPageFinished
     * takes null as failure.
     */
    private ParcelFileDescriptor getOutputFileDescriptor() {
        ParcelFileDescriptor fileDescriptor = null;
        try {
            // An existing file is kept here; MODE_TRUNCATE below empties it when it is opened.
            mPdfFile.createNewFile();
            ParcelFileDescriptor.OnCloseListener listener = new ParcelFileDescriptor.
                    OnCloseListener() {
                @Override
                public void onClose(IOException e) {
                    try {
                        // The dialog is dismissed only if the current activity is not destroyed;
                        // any exception here, such as a failed cast, is swallowed so cleanup and
                        // notification still run.
                        if (progressDialog != null && !((Activity) StorageManager.getInstance().getCurrentActivity()).isDestroyed()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e1) {

                    }
                    // destroy runs before the callback, so the busy flag is already clear and
                    // onPdfCreated may start another conversion.
                    destroy();
                    pdfOperationsListener.onPdfCreated();
                }
            };
            // The handler on the main looper makes onClose run on the main thread.
            fileDescriptor = ParcelFileDescriptor.open(mPdfFile,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE,
                    new Handler(mContext.getMainLooper()), listener);
        } catch (Exception e) {
            Log.d(TAG, "Failed to open ParcelFileDescriptor", e);
        }
        return fileDescriptor;
    }

    /**
     * Always posts, even from the main thread, so the WebView is created and used on the main
     * thread.
     */
    private void runOnUiThread(Runnable r) {
        new Handler(mContext.getMainLooper()).post(r);
    }

    /**
     * Returns at once; the PDF is produced later on the main thread. If a conversion is already
     * running, the call is ignored and its listener is never called.
     */
    public void convert(Context context, PDFOperations operations, String htmlString, File
            file, HashMap<String, String> attachments, String orientation, ProgressDialog
                                progressDialog, String pageSize) {
        if (context == null) {
            throw new IllegalArgumentException("context can't be null");
        }

        if (htmlString == null) {
            throw new IllegalArgumentException("htmlString can't be null");
        }

        if (file == null) {
            throw new IllegalArgumentException("file can't be null");
        }

        if (mIsCurrentlyConverting) {
            return;
        }

        this.pdfOperationsListener = operations;
        mContext = context;
        mHtmlString = htmlString;
        mPdfFile = file;
        mIsCurrentlyConverting = true;
        mAttachments = attachments;
        mOrientation = orientation;
        this.progressDialog = progressDialog;
        // For example, null, "" or "  " keep the current size, while "ISO_A5" replaces it; the
        // name is not checked until layout.
        if (pageSize != null && !pageSize.trim().equals("")) {
            this.pageSize = pageSize;
        }
        runOnUiThread(this);
    }

    @Override
    public void run() {
        mWebView = new WebView(mContext);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setAllowFileAccess(true);
        if (mAttachments != null) {
            for (Map.Entry<String, String> entry : mAttachments.entrySet()) {
                // For a non-decimal key, "cid:key" becomes the file URI of the value. For a
                // decimal key, the cid is the file name after the value's last slash. The text is
                // matched literally.
                if (!NumberUtils2.isDecimal(entry.getKey())) {
                    File file = new File(entry.getValue());
                    mHtmlString = mHtmlString.replace("cid:" + entry.getKey(), Uri.fromFile(file).toString());
                } else {
                    mHtmlString = mHtmlString.replace("cid:" + entry.getValue().substring(entry.getValue().lastIndexOf("/") + 1), "file://" + entry.getValue());
                }
            }
        }

        // The client is set before loading so onPageFinished fires for this load.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                // The adapter is created only after the page has finished loading.
                documentAdapter = mWebView.createPrintDocumentAdapter();

                // Old attributes, cancellation signal and metadata are passed as null; the
                // callback overrides nothing, so the layout result is not examined before writing.
                documentAdapter.onLayout(null, getDefaultPrintAttrs(), null,
                        new PrintDocumentAdapter.LayoutResultCallback() {


                        }, null);
                ParcelFileDescriptor descriptor = getOutputFileDescriptor();
                // On failure the dialog is dismissed and state is reset, but onPdfCreated is not
                // called.
                if (descriptor == null) {
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {

                    }
                    destroy();
                    return;
                }
                // Completion is not handled in this callback; the result reaches the listener
                // through the close listener on the descriptor.
                documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES},
                        descriptor, null, new PrintDocumentAdapter.WriteResultCallback() {


                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                super.onWriteFinished(pages);

                            }
                        });
            }
        });
        // Added after the cid rewriting, so the CSS text itself is never rewritten.
        if (ORIENTATION_LANDSCAPE.equals(mOrientation)) {
            mHtmlString = addLandscapeCssCode(mHtmlString);
        }
        mWebView.loadDataWithBaseURL("", mHtmlString, "text/HTML", "UTF-8", "");
        // Fixing text zoom at 100 percent keeps the user's font scaling out of the PDF.
        mWebView.getSettings().setTextZoom(100);

    }

    /**
     * Its single method is called on the main thread after the output file is closed.
     */
    public interface PDFOperations {
        void onPdfCreated();
    }

    /**
     * Media size is always set; any orientation other than landscape, including none, means
     * portrait. Output is 600 by 600 dpi with no margins.
     */
    private PrintAttributes getDefaultPrintAttrs() {
        final PrintAttributes.Builder builder = new PrintAttributes.Builder();
        if (ORIENTATION_LANDSCAPE.equals(mOrientation)) {
            // For example, "ISO_A4" with landscape gives the A4 size turned so that its width
            // exceeds its height.
            builder.setMediaSize(getMediaSize(pageSize).asLandscape());
        } else {
            builder.setMediaSize(getMediaSize(pageSize).asPortrait());
        }
        // "pdf" serves as both the resolution id and its label.
        builder.setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS);
        return builder.build();
    }

    /**
     * Clears the busy flag, destroys the view and drops the references to the context, view and
     * dialog so they can be collected.
     */
    private void destroy() {
        // mAttachments, mOrientation, pageSize, the listener and the adapter are left set; convert
        // overwrites all but pageSize and the adapter.
        mContext = null;
        mHtmlString = null;
        mPdfFile = null;
        mIsCurrentlyConverting = false;
        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebView = null;
        progressDialog = null;
    }
}
