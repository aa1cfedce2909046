/*
 * A grid gallery of image thumbnails built on TableLayout: each TableRow holds numberOfColumns
 * equally weighted LinearLayout cells, and each thumbnail goes into the first empty cell of the
 * last row. setData takes a DtMedia value, clears the widget, and loads each MediaAddress either
 * from app storage by entry id or by decoding a file, scaled from the screen width divided by the
 * column count. addElement records each path and drawable in two index-aligned lists and then
 * places an ImageView, and getData rebuilds a media value from those paths. Tapping a thumbnail
 * adds a larger copy to the activity's content container. When deletion is allowed, a long press
 * finds a linked GnMediaAction widget, asks for confirmation in a dialog, removes the path from
 * both widgets and reloads the grid.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.actions.ActionRunner;
import app.actions.WidgetActions;
import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.util2.BitmapUtils;
import app.util2.DialogManager;
import util.DimensionUtils;
import app.util2.NumberUtils2;
import app.util2.StringHelper;
import app.util2.ViewUtils2;

import com.talrovik.ag.storage.api.entity.NamedFilterInputStream;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtVideo;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetOrientationChange;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Media gallery widget.
 */
public class GnMediaGallery extends TableLayout implements GnWidgetLifeCycle, GnWidgetOrientationChange, GnWidgetDataChanges, GnWidgetUIChanges {

    private static final String TAG = GnMediaGallery.class.getName();
    /**
     * Set from gn:mediaActionId and read only on long press. An all-digit value is used as a view
     * id in the parent; any other value is resolved through WidgetActions.findWidget.
     */
    private String gnMediaActionID = null;
    /**
     * When false, a long press does nothing but is still consumed, because the handler returns
     * true.
     */
    private boolean isAllowPhotoDeletion = false;
    /**
     * Cells per row, and also the divisor of the screen width when thumbnails are sized, so it
     * must be at least 1.
     */
    int numberOfColumns = 3;
    /**
     * Spacing values are in dp and become padding on both sides of each cell when a row is
     * created, so a change only affects rows built afterwards.
     */
    int itemHorizontalSpacing = 5;
    int itemVerticalSpacing = 5;
    /**
     * True gives square thumbnails of desiredWidth by desiredWidth; false keeps the source aspect
     * ratio at that width.
     */
    boolean itemSameSize = true;
    /**
     * When true, addElement calls removeWidget before every single add.
     */
    boolean isClearOnNewDataAdd  = false;
    /**
     * Integer.MAX_VALUE means no background. Any smaller value is applied, including opaque
     * colours, which are negative ints (Color.WHITE is -1).
     */
    int backgroundItemColor = Integer.MAX_VALUE;
    String customDeleteImageTitleStringid = null;
    String customDeleteImageContentStringId = null;
    String customDeleteImageYesStringId = null;
    String customDeleteImageNoStringId = null;
    /**
     * Entry id of the last image loaded through addImageToGalleryFromDatabase. The tap handler
     * uses it when decoding the tag path as a file fails.
     */
    String entryId;
    /**
     * Cast to LayoutActivity for display size, the content container and overlay removal, so it
     * must be that activity.
     */
    Context context;

    /**
     * storedDrawables and storedPaths are parallel: index i of each describes the same thumbnail.
     * Both are null until the first add, and deletion and onOrientationChange rely on that
     * alignment.
     */
    private ArrayList<Drawable> storedDrawables;
    private ArrayList<String> storedPaths;

    private int orientation;

    public GnMediaGallery(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
    }

    /**
     * Inflation constructor; orientation keeps its default of 0.
     */
    public GnMediaGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Adds the view to the first empty cell in the chain of tablerows
     *
     * @param viewToAdd
     *            The view that will be added to the cell
     */
    private void addCell(View viewToAdd) {

        // New images only fill the last row. Because cells are filled left to right, earlier rows
        // are full unless a view was removed from them, and such gaps are not revisited.
        if (this.getChildCount() != 0) {

                TableRow tr = (TableRow) this.getChildAt(this.getChildCount() - 1);
                LinearLayout emptyCell= null;
                // Assumes the last row was built with the current numberOfColumns. A larger value
                // reaches past its cells, and the cast fails on a missing child.
                for (int i = 0; i < this.numberOfColumns; i++) {
                     emptyCell = (LinearLayout) tr.getChildAt(i);
                    if (emptyCell.getChildCount() == 0) {
                        emptyCell.addView(viewToAdd);
                        return;
                    }
                }
                // No empty cell is left, so a new row is built. With 3 columns, the 4th image
                // starts row 2 in its cell 0.
                LinearLayout nextCell = null;
                tr = new TableRow(context);
                for (int j = 0; j < this.numberOfColumns; j++) {
                    nextCell = new LinearLayout(context);
                    // Spacing ints are turned into strings such as "5dp" so parseDimension
                    // converts them to pixels for the current display metrics.
                    nextCell.setPadding(DimensionUtils.parseDimension(Integer.toString(itemHorizontalSpacing) + "dp", context.getResources().getDisplayMetrics()), DimensionUtils.parseDimension(Integer.toString(itemVerticalSpacing) + "dp", context.getResources().getDisplayMetrics()),
                            DimensionUtils.parseDimension(Integer.toString(itemHorizontalSpacing)+ "dp", context.getResources().getDisplayMetrics()), DimensionUtils.parseDimension(Integer.toString(itemVerticalSpacing) + "dp", context.getResources().getDisplayMetrics()));
                    // Width 0 with weight 1 splits the row width equally among the cells, whatever
                    // their content.
                    nextCell.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
                    nextCell.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
                    nextCell.setGravity(Gravity.CENTER);
                    tr.addView(nextCell, j);
                }

                ((LinearLayout) tr.getChildAt(0)).addView(viewToAdd, 0);
                // The row is attached only after its first cell is filled.
                this.addView(tr);
        } else {

                // First image: the table has no rows yet, so the first row is built with all its
                // cells and the image goes in cell 0.
                TableRow  tr =  new TableRow(context);

                LinearLayout firstCell = null;
                for (int i = 0; i < this.numberOfColumns; i++) {
                    firstCell = new LinearLayout(context);
                    firstCell.setPadding(DimensionUtils.parseDimension(Integer.toString(itemHorizontalSpacing)+ "dp", context.getResources().getDisplayMetrics()), DimensionUtils.parseDimension(Integer.toString(itemVerticalSpacing) + "dp", context.getResources().getDisplayMetrics()), DimensionUtils.parseDimension(Integer.toString(itemHorizontalSpacing) + "dp", context.getResources().getDisplayMetrics()), DimensionUtils.parseDimension(Integer.toString(itemVerticalSpacing)+ "dp", context.getResources().getDisplayMetrics()));
                    firstCell.setLayoutParams(new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT, 1f ));
                    firstCell.setGravity(Gravity.CENTER);
                    tr.addView(firstCell, i);
                }

                ((LinearLayout)tr.getChildAt(0)).addView(viewToAdd);

                this.addView(tr);

        }
    }

    /**
     * Builds one thumbnail view. It does not touch the stored lists, so callers that need the
     * lists updated go through addElement.
     */
    private void addImageViewToCell(final String path, Drawable drawable ) {

        final ImageView imgView = new ImageView(this.context);
        // The path tag is how the tap handler, the delete handler and getData-based comparisons
        // identify the image.
        imgView.setTag(path);
        imgView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imgView.setImageDrawable(drawable);
        if(backgroundItemColor < Integer.MAX_VALUE)
            imgView.setBackgroundColor(backgroundItemColor);
        imgView.setAdjustViewBounds(true);
        // Tapping a thumbnail shows the image enlarged on top of the layout
        imgView.setOnClickListener(v -> {
            // On Android P and newer, focus is cleared from the decor view before the keyboard is
            // hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ((Activity) context).getWindow().getDecorView().clearFocus();
            }
            WidgetActions.hideKeyboard();

            // Half the display width and height are the target size for the enlarged image.
            Display display = ((LayoutActivity) context).getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            int desiredWidth = width / 2;
            int desiredHeight = height / 2;
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            // The content container is tagged "topView" so the delete handler can tell that a
            // long-pressed view sits in this overlay rather than in the grid.
            final ViewGroup topView = getLytActivity().contentContainer;
            topView.setTag("topView");

            // The tag is first tried as a file path. If decoding yields null, the image is read
            // from storage with entryId and the same path, then centre-cropped to half the screen,
            // and the full-size source is recycled.
            Bitmap bitmap = BitmapUtils.decodeSampledFile((String) v.getTag(),desiredWidth,desiredHeight);
            if(bitmap ==null)
            {
                NamedFilterInputStream inputStream= getInputStreamById(entryId,(String) v.getTag());

                if(inputStream!=null)
                {
                    BitmapDrawable d =(BitmapDrawable) Drawable.createFromStream(inputStream, inputStream.getName());
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Bitmap sourceBitmap=d.getBitmap();
                    bitmap = ThumbnailUtils.extractThumbnail(sourceBitmap,desiredWidth,desiredHeight);
                    sourceBitmap.recycle();

                }
            }

            // The enlarged view gets the same path tag and a delete listener holding the thumbnail
            // v, so deleting from the overlay also removes the grid thumbnail.
            final ImageView fullImage = new ImageView(context);
            fullImage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            fullImage.setBackgroundColor(Color.BLACK);
            fullImage.setImageBitmap(bitmap);

            fullImage.setAdjustViewBounds(true);


            ImageView tmpImage= new ImageView(context);
            tmpImage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            tmpImage.setBackgroundColor(Color.BLACK);
            tmpImage.setImageBitmap(bitmap);
            tmpImage.setAdjustViewBounds(true);


            fullImage.setClickable(true);
            fullImage.setTag(path);
            fullImage.setOnLongClickListener(new DeletePhotoLongClickListener(v));
            // Added to the content container, centred and filling it, above the existing layout.
            topView.addView(fullImage, params);

        });
        // With null, the delete handler removes the long-pressed thumbnail itself.
        imgView.setOnLongClickListener(new DeletePhotoLongClickListener(null));
        addCell(imgView);
    }


    /**
     * Creates the list on first use.
     */
    private void addToStoredDrawable(Drawable drawable) {
        if (storedDrawables == null)
            storedDrawables = new ArrayList<>();
        storedDrawables.add(drawable);
    }

    private void addToStoredPath(String path) {
        if (storedPaths == null)
            storedPaths = new ArrayList<>();
        storedPaths.add(path);
    }

    /**
     * A PATH address that carries a file-info id is treated as a stored file and loaded by id
     * rather than from disk.
     */
    private boolean determineIfImageIsDb(MediaAddress media) {

        return media.getSourceType() == MediaAddress.MediaSourceType.PATH
                && media.getFileInfo() != null && media.getFileInfo().getId() != null;

    }
    /**
     * Looks the file up in the current app's storage by entry id and path; callers check the
     * result for null.
     */
    private NamedInputStream getInputStreamById(String entryId, String filePath) {

        return StorageManager.getInstance().getAppStorage(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
                .getFileById(entryId,filePath);
    }
    private LayoutActivity getLytActivity() {
        return (LayoutActivity) this.context;
    }

    /**
     * Path and drawable are appended before the view is placed, keeping both lists aligned with
     * the cell order.
     */
    public void addElement(String path, Drawable drawable) {
        if(isClearOnNewDataAdd )
        {
            removeWidget();
        }
        addToStoredPath(path);
        addToStoredDrawable(drawable);
        addImageViewToCell(path, drawable);

    }


    /**
     * Thumbnail width is the screen width over the column count. For example, 1080 px and 3
     * columns give 360; with itemSameSize false, a 4000×3000 source becomes 360×270.
     */
    public void addImageToGalleryFromDatabase(MediaAddress media) {

        final int screenWidth = ((LayoutActivity) this.context)
                .getWindowManager().getDefaultDisplay().getWidth();
        final int desiredWidth = screenWidth / this.getNumberOfColumns();

        // Each call overwrites entryId, so the last database image loaded sets the id used by
        // every tap fallback.
        setEntryId(media.getDbEntryId());
        NamedFilterInputStream inputStream;
        try
        {
            inputStream= getInputStreamById(media.getDbEntryId(),media.getMediaAddress());
            if(inputStream!=null)
            {

                Drawable d= Drawable.createFromStream(inputStream, inputStream.getName());
                inputStream.close();

                Bitmap bit = null;
                // A nine-patch has no single backing bitmap, so it is drawn at its minimum size
                // into a new ARGB_8888 bitmap.
                if( d instanceof NinePatchDrawable)
                {
                    bit = Bitmap.createBitmap(d.getMinimumWidth(), d.getMinimumHeight(),Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bit);
                    d.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
                    d.draw(canvas);
                }
                else
                {
                    BitmapDrawable drawable =(BitmapDrawable) d;
                    bit= drawable.getBitmap();
                }

                Bitmap sourceBitmap= bit;
                Bitmap newBitmap =null;
                if (isItemSameSize()) {


                    newBitmap = ThumbnailUtils.extractThumbnail(bit, desiredWidth, desiredWidth);
                }
                else
                {

                    newBitmap = ThumbnailUtils.extractThumbnail(sourceBitmap,desiredWidth,
                            (int) (desiredWidth*((double)sourceBitmap.getHeight()/(double)sourceBitmap.getWidth())));
                }
                // The stored drawable wraps the new scaled bitmap, which is what cleanWidget later
                // recycles.
                final BitmapDrawable drawable = new BitmapDrawable(this.context.getResources(), newBitmap);

                addElement( media.getMediaAddress(), drawable);

                // A gallery hidden with GONE becomes visible once an image loads from storage; the
                // file path does not do this.
                if(this.getVisibility() == View.GONE)
                {
                    this.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Decodes the file sampled toward desiredWidth, then crops or scales it exactly like the
     * database path.
     */
    public void addImageToGalleryFromFile(MediaAddress media) {

        try {
            final int screenWidth = ((LayoutActivity) this.context)
                    .getWindowManager().getDefaultDisplay().getWidth();
            final int desiredWidth = screenWidth / this.getNumberOfColumns();

            Bitmap sourceBitmap = BitmapUtils.decodeSampledFile(media.getMediaAddress(), desiredWidth, desiredWidth);
            Bitmap newBitmap=null;
            if ( isItemSameSize()) {
                 newBitmap = ThumbnailUtils.extractThumbnail(sourceBitmap, desiredWidth,
                        desiredWidth);
            } else {

                 newBitmap = ThumbnailUtils.extractThumbnail(sourceBitmap,desiredWidth,
                                             (int) (desiredWidth*((double)sourceBitmap.getHeight()/(double)sourceBitmap.getWidth())));


            }

            final BitmapDrawable drawable = new BitmapDrawable(this.context.getResources(), newBitmap);
                    addElement( media.getMediaAddress(), drawable);


        } catch (Exception e) {
            // Failures are printed and the image is skipped.
            e.printStackTrace();
        }

    }

    @Override
    public void backLoad() {


    }

    /**
     * Recycles every stored bitmap and drops the drawable list, clears the paths and removes all
     * rows. Every stored drawable must be a BitmapDrawable, and recycled bitmaps cannot be shown
     * again.
     */
    public void cleanWidget() {
        if (this.storedPaths != null)
            this.storedPaths.clear();
        if (this.storedDrawables != null) {
            for (Drawable drawable : this.storedDrawables) {
                BitmapDrawable bitdrawable = (BitmapDrawable) drawable;
                if (bitdrawable.getBitmap() != null)
                {
                    bitdrawable.getBitmap().recycle();
                }
            }

            this.storedDrawables.clear();
            this.storedDrawables = null;
        }
        this.clearViews();
    }


    /**
     * Removes rows only; the stored lists stay intact so the grid can be rebuilt from them.
     */
    public void clearViews() {
        removeAllViews();
    }
    @Override
    public void disableWidget() {
        // Only ImageView children found by collectTopLevelChildren are disabled; other views keep
        // their state.
        List<View> children = new ArrayList<View>();
        ViewUtils2.collectTopLevelChildren(this, children);
        for (View view : children) {
            if (view instanceof ImageView)
            {
                ViewUtils.Companion.disableWidget(view);
            }
        }
    }

    @Override
    public void enableWidget() {
        List<View> children = new ArrayList<View>();
        ViewUtils2.collectTopLevelChildren(this, children);
        for (View view : children) {
            if (view instanceof ImageView)
            {
                ViewUtils.Companion.enableWidget(view);
            }
        }
    }

    @Override
    public boolean addData(GnValue gnValue) {
        return false;
    }

    @Override
    public GnValue getData() {

        // The media type comes from gn:dataType in the view tag and defaults to pictures when the
        // tag has no value.
        String dataType = StringHelper.getMapValueTrimmed("gn:dataType", this.getTag());
        if (dataType == null)
            dataType = DataType.PICTURES.getValue();
        DtMedia gnValue = null;
        switch (DataType.getDataTypeByValue(dataType)) {
            case AUDIO:
                gnValue = new DtAudio();
                break;
            case VIDEO:
                gnValue = new DtVideo();
                break;
            case DOCUMENTS:
                gnValue = new DtDocuments();
                break;
            case PICTURES:
                gnValue = new DtPictures();
                break;
            case SIGNATURES:
                gnValue = new DtSignatures();
                break;
            default:
                break;
        }
        if (this.storedPaths != null) {
            for (String path : this.storedPaths) {
                MediaAddress mediaAddress;
                // A path with a dot, such as "photo.jpg", uses the one-argument MediaAddress; a
                // value without a dot is passed as both arguments.
                if(path.contains(".")) {
                     mediaAddress = new MediaAddress(path);
                }else {
                     mediaAddress = new MediaAddress(path,path);
                }
                gnValue.getMediaAddress().add(mediaAddress);
            }
        }

        // The id and type are logged with the full value for tracing.
        AppLogger.log(AppLogger.LogGroup.GNVALUE,TAG, "getData() (id: "+StringHelper.getMapValueTrimmed("android:id", this.getTag())+", type: "+gnValue.getDataType()+"): "+gnValue.toString());
        return gnValue;
    }

    @Override
    public DataType getDataType() {
        return StringHelper.getDataType(this, DataType.PICTURES);
    }

    /**
     * Returns the live list when it has items. When it is empty or null, the result is a new empty
     * list, so adding to it does not reach the widget.
     */
    public ArrayList<Drawable> getStoredDrawables() {
        if (this.storedDrawables != null && this.storedDrawables.size() > 0)
            return this.storedDrawables;
        return new ArrayList<Drawable>();
    }

    public ArrayList<String> getStoredPaths() {
        if (this.storedPaths != null && this.storedPaths.size() > 0)
            return this.storedPaths;
        return new ArrayList<String>();
    }


    @Override
    public boolean invokeObrolioMethod(String methodName, View view, String attributeName, String attributeValue, XmlLayoutInflater xmlLayoutInflater) {
        // Returns true for each attribute handled here. Integer values go through
        // Integer.parseInt, which throws on non-numeric text, and column or spacing changes only
        // affect rows built later.
        switch (attributeName) {
            case "gn:allowPhotoDeletion":
                isAllowPhotoDeletion = Boolean.parseBoolean(attributeValue);
                return true;
            case "gn:mediaActionId":
                gnMediaActionID = attributeValue;
                return true;
            case "gn:itemSameSize":
                setitemSameSize(Boolean.parseBoolean(attributeValue));
                return true;
            case "gn:itemHorizontalSpacing":
                setitemHorizontalSpacing(Integer.parseInt(attributeValue));
                return true;
            case "gn:itemVerticalSpacing":
                setitemVerticalSpacing(Integer.parseInt(attributeValue));
                return true;
            case "gn:numberOfColumns":
                setnumberOfColumns(Integer.parseInt(attributeValue));
                return true;
            case "gn:clearOnNewDataAdd":
                setClearOnNewDataAdd(Boolean.parseBoolean(attributeValue));
                return true;
            case "gn:customDeleteImageContent":
                customDeleteImageContentStringId = attributeValue;
                return true;
            case "gn:customDeleteImageTitle":
                customDeleteImageTitleStringid = attributeValue;
                return true;
            case "gn:customDeleteImageYes":
                customDeleteImageYesStringId = attributeValue;
                return true;
            case "gn:customDeleteImageNo":
                customDeleteImageNoStringId = attributeValue;
                return true;
        }
        return false;

    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    /**
     * Rebuilds the rows from the stored lists, reading the path at the same index as each
     * drawable. Drawables are reused as they are, not rescaled to the new width.
     */
    @Override
    public void onOrientationChange() {
        this.clearViews();
        if (this.storedDrawables != null) {
            int i = 0;
            for (Drawable drawable : this.storedDrawables) {
                    addImageViewToCell( this.storedPaths.get(i), drawable);
                i++;
            }
        }
    }

    @Override
    public void onSetTagComplete(Object data) {

    }

    @Override
    public void removeWidget() {


    }

    @Override
    public boolean setData(GnValue value) {
        // Logs the incoming value, or NULL, before any change is made.
        if (value == null) {
            AppLogger.log(AppLogger.LogGroup.GNVALUE,TAG, "setData() (id: "+ StringHelper.getMapValueTrimmed("android:id", this.getTag())+", type: NULL): NULL");
        } else {
            AppLogger.log(AppLogger.LogGroup.GNVALUE,TAG, "setData() (id: "+StringHelper.getMapValueTrimmed("android:id", this.getTag())+", type: "+value.getDataType()+"): "+value.toString());
        }

        DtMedia dtMedia;
        if (value == null)
        {
            // A null value empties the widget.
            cleanWidget();
            dtMedia=null;
        }
        else
        {
            // Any non-null value must be a DtMedia.
            dtMedia=(DtMedia) value;
        }
        // A value with no addresses leaves the current images in place; only a non-empty list
        // replaces them.
        if (dtMedia != null && dtMedia.getMediaAddress().size() > 0) {
            cleanWidget();

            for (MediaAddress media : dtMedia.getMediaAddress()) {
                // PATH addresses with a file id load from storage, other PATH addresses load from
                // disk, DATABASE addresses load from storage, and any other source type is
                // skipped.
                if (determineIfImageIsDb(media)) {
                    addImageToGalleryFromDatabase(media);
                }
                else
                {
                    switch (media.getSourceType())
                    {
                        case PATH:
                            addImageToGalleryFromFile(media);
                            break;
                        case DATABASE:
                            addImageToGalleryFromDatabase(media);
                            break;
                    }
                }
            }
        } else {
            AppLogger.log(AppLogger.LogGroup.GNVALUE,TAG, "Document that contains image ID is null");
        }

        // The result is false in every case.
        return false;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public void setupWidget() {
        // Setup starts from an empty grid and empty lists.
        cleanWidget();

    }

    public boolean isAllowPhotoDeletion() {
        return isAllowPhotoDeletion;
    }

    public void setAllowPhotoDeletion(boolean isAllowPhotoDeletion) {
        this.isAllowPhotoDeletion = isAllowPhotoDeletion;
    }
    public String getGnMediaActionID() {
        return gnMediaActionID;
    }

    public void setGnMediaActionID(String gnMediaActionID) {
        this.gnMediaActionID = gnMediaActionID;
    }

    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    public void setnumberOfColumns(int numberOfColumns) {
        this.numberOfColumns = numberOfColumns;
    }


    public int getitemHorizontalSpacing() {
        return itemHorizontalSpacing;
    }

    public void setitemHorizontalSpacing(int itemHorizontalSpacing) {
        this.itemHorizontalSpacing = itemHorizontalSpacing;
    }
    public int getitemVerticalSpacing() {
        return itemVerticalSpacing;
    }

    public void setitemVerticalSpacing(int itemVerticalSpacing) {
        this.itemVerticalSpacing = itemVerticalSpacing;
    }

    public boolean isItemSameSize() {
        return itemSameSize;
    }

    public void setitemSameSize(boolean itemSameSize) {
        this.itemSameSize = itemSameSize;
    }

    public void setClearOnNewDataAdd(boolean clearOnNewDataAdd) {
        isClearOnNewDataAdd = clearOnNewDataAdd;
    }

    public void setbackgroundItemColor(int backgroundItemColor) {
        this.backgroundItemColor = backgroundItemColor;
    }

    public int getbackgroundItemColor() {
        return backgroundItemColor;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }
    @Override
    public void setGlobalEventHandlerReference(ActionRunner actions) {

    }

    /**
     * The widget keeps the caller's list itself, so later changes are shared both ways. The list
     * must stay the same length and order as the stored paths.
     */
    public void setStoredDrawables(ArrayList<Drawable> stored) {
        if (storedDrawables == null)
            storedDrawables = new ArrayList<>();
        storedDrawables = stored;
    }

    public void setStoredPaths(ArrayList<String> stored) {
        if (storedPaths == null)
            storedPaths = new ArrayList<>();
        storedPaths = stored;
    }

    /**
     * On a grid thumbnail, imgView is null and the pressed view is removed. On the enlarged
     * overlay, imgView is the grid thumbnail that must also go.
     */
    class DeletePhotoLongClickListener implements OnLongClickListener {
        public View imgView;
        public DeletePhotoLongClickListener(View imgVIew )
        {
            this.imgView= imgVIew;
        }
        @Override
        public boolean onLongClick(final View view) {
            if ( isAllowPhotoDeletion ) {
                // A missing id is only logged, and the lookup below still runs.
                if (gnMediaActionID == null) {
                    AppLogger.log(AppLogger.LogGroup.ACTION,TAG, "Missing gn:mediaActionId attribute on widget.");
                }
                // Get reference to mediaAction
                Object actionWidgetView = null;
                // An integer id is searched under the parent view; any other value is resolved as
                // a widget name.
                if (NumberUtils2.isInteger(gnMediaActionID)) {
                    actionWidgetView = ((View) getParent()).findViewById(Integer.valueOf(gnMediaActionID));
                } else {
                    actionWidgetView = WidgetActions.findWidget(null, GnMediaGallery.this,
                            gnMediaActionID);
                }
                if (actionWidgetView == null) {
                    AppLogger.log(AppLogger.LogGroup.ACTION,TAG, "GnMediaAction with id given in attribute gn:mediaActionId can not be found: "
                            + gnMediaActionID);
                } else {
                    if (actionWidgetView instanceof GnMediaAction) {
                        final GnMediaAction mediaActionWidget = (GnMediaAction) actionWidgetView;
                        // The dialog is offered only if the pressed path is among the media
                        // action's stored paths; otherwise the long press ends without any change.
                        for (final MediaAddress mediaAddress : mediaActionWidget
                                .getStoredPaths().getMediaAddress()) {
                            if (mediaAddress.getMediaAddress().equals(view
                                    .getTag())) {
                                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface di, int i) {

                                        // Removes the path from the media action, updates its
                                        // count and notifies it before the gallery's own lists
                                        // change.
                                        mediaActionWidget.getStoredPaths()
                                                .getMediaAddress().remove(mediaAddress);
                                        mediaActionWidget.updateCountOfStoredPaths();
                                        mediaActionWidget.onGalleryPhotoDeleted();
                                        for (final MediaAddress mediaAddress2 : ((DtMedia)getData()).getMediaAddress()) {
                                            if (mediaAddress2.getMediaAddress().equals(view
                                                    .getTag())) {
                                                ((DtMedia)getData()).getMediaAddress().remove(mediaAddress2);
                                                // Removes the same index from both lists to keep
                                                // them aligned, then detaches the matching view from
                                                // its cell.
                                                for( int i2=0 ;i2 <storedPaths.size();i2++)
                                                {
                                                    if(storedPaths.get(i2).equals(view.getTag()))
                                                    {

                                                        storedPaths.remove(i2);
                                                        storedDrawables.remove(i2);

                                                        if(imgView != null)
                                                        {
                                                            ((ViewGroup) imgView.getParent()).removeView(imgView);
                                                        }
                                                        else
                                                        {
                                                            ((ViewGroup) view.getParent()).removeView(view);
                                                        }

                                                        break;
                                                    }

                                                }

                                                break;
                                            }
                                        }

                                        // If the pressed view sits in the overlay container tagged
                                        // "topView", the activity removes its last image overlay.
                                        if(view.getParent() != null)
                                        {
                                            if(((View)view.getParent()).getTag() != null)
                                            {
                                                if(((View)view.getParent()).getTag().equals("topView"))
                                                {
                                                    getLytActivity().removeLastImage();
                                                }
                                            }
                                        }
                                        // The grid is rebuilt from the remaining paths through
                                        // getData and setData, which reloads each image from its
                                        // source.
                                        clearViews();
                                        setData(getData());
                                    }
                                };

                                // The title, text and button labels come from the custom string
                                // ids or their defaults. The No button has no listener, so it only
                                // closes the dialog.
                                DialogManager.INSTANCE.showDialogWithTwoButtons(DialogManager.DialogType.INFORMATION,
                                        ResourceManager.getInstance().getStringForApp(customDeleteImageTitleStringid==null?"@string/$msgBoxDeleteImageTitle":customDeleteImageTitleStringid),
                                        ResourceManager.getInstance().getStringForApp(customDeleteImageContentStringId==null?"@string/$msgBoxDeleteImageContent":customDeleteImageContentStringId),
                                        ResourceManager.getInstance().getStringForApp(customDeleteImageYesStringId==null?"@string/$msgBoxDeleteImageYes":customDeleteImageYesStringId),
                                        yesListener,
                                        ResourceManager.getInstance().getStringForApp(customDeleteImageNoStringId==null?"@string/$msgBoxDeleteImageNo":customDeleteImageNoStringId),
                                        null,
                                        null);
                                return true;
                            }
                        }
                    } else {
                        AppLogger.log(AppLogger.LogGroup.ACTION,TAG, "View with id given in attribute gn:mediaActionId is not GnMediaAction: "
                                + gnMediaActionID);
                    }
                }
            }
            // The long press is consumed on every path through this method.
            return true;
        }
    }
}
