package app.actions;

import android.view.View;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListOfMedia;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import app.action.Action2;
import app.resources.cache.ResourceManager;
import app.log.ObrolioLogger;
import app.storage.AppDirectories;
import app.util2.DialogManager;
import app.util2.NumberUtils2;
import app.util2.SignalRowFilter;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * Contains handlers for widget actions.
 */
public class WidgetActions {

	private static String logTag = "c5.j";

	private ActionRunner actionRunner;

	/**
	 * Parameters are
	 * "table,view,limit,skip,queryType;columns;targets;startKeys;endKeys;orderParams". Without a
	 * semicolon, the whole string is the table part. Returns true only when the query yields at
	 * least one row.
	 */
	public boolean rawQuery( Action2 action, View actionSource, SignalRowFilter.SignalType signalType ) {
		String table = null, columns = null, targets = null, keysStart = null, keysEnd = null, orderParams = null;
		String view = null, limitTrg = null, skipTrg = null, queryType = null;
		// The value -1 means no limit or skip was given.
		int limit = -1, skip = -1;

		if ( action.getParameters().contains( ";" ) ) {
			String[] split = action.getParameters().split( ";" );

			table = StringHelper.elementAt( split, 0 );
			columns = StringHelper.elementAt( split, 1 );
			targets = StringHelper.elementAt( split, 2 );
			keysStart = StringHelper.elementAt( split, 3 );
			keysEnd = StringHelper.elementAt( split, 4 );
			orderParams = StringHelper.elementAt( split, 5 );
		} else {
			table = action.getParameters();
		}

		if ( table != null && table.contains( "," ) ) {
			String[] split = table.split( "," );
			table = StringHelper.elementAt( split, 0 );
			view = StringHelper.elementAt( split, 1 );
			limitTrg = StringHelper.elementAt( split, 2 ) != null ? StringHelper.elementAt( split, 2 ) : null;
			skipTrg = StringHelper.elementAt( split, 3 ) != null ? StringHelper.elementAt( split, 3 ) : null;
			queryType = StringHelper.elementAt( split, 4 );
		}

		// A view is required, so the table part must contain at least one comma.
		if ( table == null || view == null ) {
			ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Table or view for query not provided." );
			return false;
		}

		GnWidgetDataChanges limitWidget, skipWidget, targetWidget = null;
		if ( limitTrg != null ) {
			limitWidget = findWidget( action, actionSource, limitTrg );
			if ( limitWidget != null ) {
				GnValue limitValue = limitWidget.getData();

				if ( limitValue.getDataType() == DataType.NUMBER
					 && NumberUtils2.isDecimal( String.valueOf( limitValue.getValue( DtNumber.class ).getNumber() ) ) ) {
					// Whole-number conversion truncates any fraction, in the same way as the text
					// branch.
					limit = limitValue.getValue( DtNumber.class ).getNumber().intValue();
				} else if ( limitValue.getDataType() == DataType.TEXT && NumberUtils2.isDecimal( limitValue.getValue( DtText.class ).getText() ) ) {
					// Text values are parsed as decimals and truncated toward zero, so "10.7"
					// gives 10.
					limit = (int) Double.parseDouble( limitValue.getValue( DtText.class ).getText() );
				} else {
					ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Limit value not set it is not a valid number: " + limitValue.toString() );
				}
			} else {
				// A name that matches no widget is read as a literal number. For example, "50"
				// gives a limit of 50, and a non-number keeps -1.
				if ( !limitTrg.equals( "" ) ) {
					ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Limit is a hardcoded value, setting as such." );
					if ( NumberUtils2.isDecimal( limitTrg ) ) {
						limit = (int) Double.parseDouble( limitTrg );
					} else {
						ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Limit is a hardcoded value but invalid leaving -1 default value." );
					}
				}
			}
		}
		if ( skipTrg != null ) {
			skipWidget = findWidget( action, actionSource, skipTrg );
			if ( skipWidget != null ) {
				GnValue skipValue = skipWidget.getData();

				if ( skipValue.getDataType() == DataType.NUMBER
					 && NumberUtils2.isDecimal( String.valueOf( skipValue.getValue( DtNumber.class ).getNumber() ) ) ) {
					skip = skipValue.getValue( DtNumber.class ).getNumber().intValue();
				} else if ( skipValue.getDataType() == DataType.TEXT && NumberUtils2.isDecimal( skipValue.getValue( DtText.class ).getText() ) ) {
					skip = (int) Double.parseDouble( skipValue.getValue( DtText.class ).getText() );
				} else {
					ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Skip value not set it is not a valid number: " + skipValue.toString() );
				}
			} else {
				if ( !skipTrg.equals( "" ) ) {
					ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Skip is a hardcoded value, setting as such." );
					if ( NumberUtils2.isDecimal( skipTrg ) ) {
						skip = (int) Double.parseDouble( skipTrg );
					} else {
						ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Skip is a hardcoded value but invalid leaving -1 default value." );
					}
				}
			}
		}
		ArrayList<String> columnList = null, targetList = null;
		List<GnWidgetDataChanges> targetWidgetList = null;

		if ( columns != null ) {
			// Column names keep their order, and the i-th column feeds the i-th target.
			columnList = new ArrayList<>( Arrays.asList( columns.split( "," ) ) );
			ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Columns from which data will be read: " + columns );
		}

		if ( targets != null ) {
			targetList = new ArrayList<>( Arrays.asList( targets.split( "," ) ) );
			ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Targets into which data will be stored after query: " + targets );
		}

		if ( targetList != null ) {
			for ( String t : targetList ) {
				if ( targetWidgetList == null ) {
					targetWidgetList = new ArrayList<>();
				}
				targetWidget = findWidget( action, actionSource, t );
				if ( targetWidget != null ) {
					targetWidgetList.add( targetWidget );
				} else {
					ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Target not found:" + t );
				}
			}

			// Mismatched counts abort before the query runs, so no target is half filled. The
			// check compares target names, not found widgets.
			if ( columnList != null && targetWidgetList != null && targetList.size() != columnList.size() ) {
				ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "invalid number of columns to targets" );
				DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING,
					null,
					ResourceManager.getInstance().getStringForApp( "@string/$msgBoxInvalidActionColumnToTargetsNumber" )
						+ action.getName() );
				return false;
			}
		}

		// The table id is always the first query key, even with no start keys. The end keys below
		// repeat it, so both range bounds share the same leading key.
		ArrayList<Object> queryKeys = new ArrayList<>();
		String tableId = StorageManager.getInstance().getTableId( table );
		queryKeys.add( tableId );

		// Each start key is resolved from a widget or value, then appended after the table id in
		// the given order.
		if ( keysStart != null && keysStart.length() > 0 ) {
			ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Query start keys:" );
			ArrayList<String> keyList = new ArrayList<>( Arrays.asList( keysStart.split( "," ) ) );

			ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Table key: " + tableId );//adding tableID key first

			for ( String key : keyList ) {
				GnValue keyValue = WidgetActions.resolveObrolioValue( action, actionSource, key );
				queryKeys.add( keyValue );
				ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Key: " + keyValue );
			}
		}

		ArrayList<Object> queryKeysEnd = null;
		if ( keysEnd != null && keysEnd.length() > 0 ) {
			ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Query end keys: " );
			queryKeysEnd = new ArrayList<>();

			ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Table key: " + tableId );//adding tableID key first
			queryKeysEnd.add( tableId );

			ArrayList<String> keyList = new ArrayList<>( Arrays.asList( keysEnd.split( "," ) ) );
			for ( String key : keyList ) {
				GnValue keyValue = WidgetActions.resolveObrolioValue( action, actionSource, key );
				queryKeysEnd.add( keyValue );
				ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Key: " + keyValue );
			}
		}

		QueryType query = parseQueryType( queryType, limit, queryKeys );

		ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Query information: table:" + table + ",view:" + view + ",queryType:"
															   + query + ",queryLimit:" + limit + ",querySkip:" + skip );

		DtRows dtRows = null;

		//Look for rows, rows column or assignment value
		GnValue gnValue = null;
		GnValue gnValue3 = null;
		// The table id is a String, so only resolved GnValue keys are checked. The scan stops at
		// the first ROWS/ROWSCOLUMN or ASSIGNMENT key, so whichever comes first in the key list
		// picks the query path.
		for ( Object key : queryKeys ) {
			if ( key instanceof GnValue && ( ( (GnValue) key ).getDataType() == DataType.ROWS
											 || ( (GnValue) key ).getDataType() == DataType.ROWSCOLUMN ) ) {
				gnValue = (GnValue) key;
				break;
			}
			if ( key instanceof GnValue && ( ( (GnValue) key ).getDataType() == DataType.ASSIGNMENT ) ) {
				gnValue3 = (GnValue) key;
				break;
			}
		}

		if ( gnValue != null ) {
			dtRows = queryByRowsOrColumn( gnValue, queryKeys, view, table, queryKeysEnd, query, limit, skip, orderParams );
		} else if ( gnValue3 != null ) {
			dtRows = queryAssignments( gnValue3, queryKeys, view, table, queryKeysEnd, query, limit, skip, orderParams );
		} else {
			dtRows = StorageManager.getInstance().queryRows( view, table, queryKeys, queryKeysEnd, query, limit, skip, null, orderParams );
		}

		// Signal filters run only on a non-empty result and replace it with the filtered rows.
		if ( signalType != null && dtRows != null && dtRows.getRows().size() > 0 ) {
			switch ( signalType ) {
				case WIFI:
					dtRows = SignalRowFilter.filterWifiRows( actionSource, dtRows );
					break;
				case BT:
					dtRows = SignalRowFilter.filterBtRows( actionSource, dtRows );
					break;
				case GSM:
					dtRows = SignalRowFilter.filterGsmRows( actionSource, dtRows );
					break;
				case BLE:
					dtRows = SignalRowFilter.filterBleRows( actionSource, dtRows );
					break;
				default:
					break;
			}
		}
		// A null result is logged separately from an empty one.
		if ( dtRows != null && dtRows.getRows() != null ) {
			ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Query result size: " + dtRows.getRows().size() );
		} else {
			ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Query result size: NULL" );
		}

		//storing query results into targets
		if ( targetWidgetList != null ) {
			// Each target gets the same DtRows object, and setColumn_Id must be called right
			// before setValueToTarget so that target reads its own column. Nothing is written when
			// a target was not found, because the found widgets then no longer match the column
			// count.
			for ( int i = 0; i < targetWidgetList.size(); i++ ) {
				if ( targetWidgetList.get( i ) != null && dtRows != null && dtRows.getRows().size() > 0
					 && columnList != null && columnList.size() == targetWidgetList.size() ) {
					dtRows.setColumn_Id( columnList.get( i ) );
					ValueConverter.setValueToTarget( targetWidgetList.get( i ), dtRows );
				} else if ( gnValue != null ) {
					dtRows.setColumn_Id( columnList.get( i ) );
					ValueConverter.setValueToTarget( targetWidgetList.get( i ), dtRows );
				}
			}
		}
		if ( dtRows != null && dtRows.getRows().size() > 0 ) {
			return true;
		} else {
			ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Query no results" );
			ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "End of rawQuery." );
			return false;
		}
	}

	/**
	 * Parameters hold only the name of the media list widget.
	 */
	public void stopMediaReproduction( Action2 action, View actionSource2 ) {
		String targetName = action.getParameters();
		GnWidgetDataChanges target = findWidget( action, actionSource2, targetName );
		if ( target instanceof GnListOfMedia ) {
			GnListOfMedia listOfMedia = (GnListOfMedia) target;
			// The list icons are reset before the shared application media player is stopped, so
			// the list no longer shows playing items.
			listOfMedia.resetAllIconsToStop();

			ObrolioLauncherApplication.getMediaPlayer().stop();
		} else {
			ObrolioLogger.log( ObrolioLogger.LogGroup.EXCEPTION, logTag, "Action gn:act_stopMediaReproduction can only be used on GnListOfMedia widget." );
		}

	}

	/**
	 * Parameters are "widget,actionName". Without a comma nothing happens, and parts after the
	 * second comma are ignored.
	 */
	public void triggerAction( Action2 action, View actionSource ) {

		if ( action.getParameters().contains( "," ) ) {
			// splitting widget for trigger and trigger action name
			String strWidget = action.getParameters().split( "," )[0];

			String strTriggerActionName = action.getParameters().split( "," )[1];
			if ( strTriggerActionName != null ) {
				strTriggerActionName = strTriggerActionName.trim();
			}

			View objControlSource = ViewUtils2.findViewAny( actionSource, strWidget );

			if ( objControlSource != null ) {

				// The view's tag maps action names to their parameters. An unknown name only shows
				// a warning and runs nothing.
				if ( strTriggerActionName != null && objControlSource.getTag() != null && !StringHelper.hasMapKey( strTriggerActionName, objControlSource.getTag() ) ) {
					String message = String.format(
						ResourceManager.getInstance().getStringForApp( "@string/$msgBoxInvalidTriggerActionAttribute" ),
						strTriggerActionName,
						objControlSource.getTag().toString() );
					DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null, message );
				} else {
					Action2 targetAction = new Action2( strTriggerActionName, StringHelper.getMapValueTrimmed( strTriggerActionName, objControlSource.getTag() ) );
					// The parent link ties the triggered action to the action that started it.
					targetAction.setParent( action );
					// The triggered action runs against the found view, not the original action
					// source.
					actionRunner.resolveAction( targetAction, objControlSource );
				}

			}
		}
	}

	/**
	 * Parameters are "widget,path", and the path is resolved under the assets folder.
	 */
	public void setNfcFile( Action2 action, View actionSource2 ) {
		String params = action.getParameters();

		String widgetName = StringHelper.elementAt( params.split( "," ), 0 );
		String filePathFrom = StringHelper.elementAt( params.split( "," ), 1 );

		GnWidgetDataChanges tmp = findWidget( action, actionSource2, widgetName );

		// Nothing happens unless the widget is a GnEditText with an NFC service.
		if ( tmp != null ) {
			if ( tmp instanceof GnEditText ) {
				GnEditText editText = (GnEditText) tmp;

				if ( editText.getNfcService() != null ) {
					String filePath = AppDirectories.INSTANCE.getAssetsFolder().getFile( filePathFrom ).getAbsolutePath();
					editText.getNfcService().setFile( filePath );
				}
			}
		}
	}

	public boolean rawUpdate( Action2 action, View actionSource2 ) {
		// Parameters are "table,rowIdSource;columns;targets" with exactly two semicolons. The
		// table part must split into exactly two comma pieces.
		if ( action.getParameters().contains( ";" ) && StringUtils.countMatches( action.getParameters(), ";" ) == 2 ) {
			String sTable, sColumns, sTargets;

			sTable = action.getParameters().split( ";" )[0];
			sColumns = action.getParameters().split( ";" )[1];
			sTargets = action.getParameters().split( ";" )[2];

			if ( sTable != null && sTable.split( "," ).length == 2 ) {
				String tableName, rowIdTrg;
				tableName = sTable.split( "," )[0];
				rowIdTrg = sTable.split( "," )[1];

				if ( tableName == null ) {
					ObrolioLogger.log( ObrolioLogger.LogGroup.EXCEPTION, logTag, "no table found" );
					return false;
				}

				if ( StorageManager.getInstance().getTable( tableName ) == null ) {
					ObrolioLogger.log( ObrolioLogger.LogGroup.EXCEPTION, logTag, "Update table does not exist.1" );

					DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING,
						null,
						String.format( ResourceManager.getInstance().getStringForApp( "@string/$msgBoxShandlerErrorNoTable" ) ) + tableName );
					return false;
				}

				// Rights are checked before any source value is resolved, so a refused update
				// reads no widget data.
				if ( !checkUpdateRights( tableName, actionSource2 ) ) {
					ObrolioLogger.log( ObrolioLogger.LogGroup.EXCEPTION, logTag, "No update rights on table aborting!" );
					return false;
				}

				GnValue rowIdSrc;
				if ( rowIdTrg == null ) {
					ObrolioLogger.log( ObrolioLogger.LogGroup.EXCEPTION, logTag, "Row id target is not defined, skipping update." );
					DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null, "Error on update" );
					return false;
				}

				rowIdSrc = resolveObrolioValue( action, actionSource2, rowIdTrg );//getting a value of rowId

				if ( rowIdSrc == null ) {
					ObrolioLogger.log( ObrolioLogger.LogGroup.EXCEPTION, logTag, "Row id for update from target is null, skipping update." );
					DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null, "Error on update" );
					return false;
				}

				ObrolioLogger.log( ObrolioLogger.LogGroup.INFO, logTag, "Row id for update:" + rowIdSrc );

				if ( StorageManager.getInstance().getTable( tableName ) == null ) {
					ObrolioLogger.log( ObrolioLogger.LogGroup.EXCEPTION, logTag, "Table id of row for update is not found, skipping update." );
					DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null, "Error on update" );
					return false;
				}
				ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Table id for update:" + rowIdSrc );

				ArrayList<String> columnList = null, targetList = null;

				if ( sColumns != null ) {
					ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Columns to which data will be updated: " + sColumns );
					columnList = new ArrayList<>( Arrays.asList( sColumns.split( "," ) ) );
				}

				ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Targets which contain data for update: " + sTargets );

				// collect target objects
				ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Collecting targets data for update:" );

				// "_id" goes in first so updateRow can identify the row. The remaining columns are
				// added after it.
				DtRow values = new DtRow();
				values.put( "_id", rowIdSrc );
				ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "0. column: _id, target prepared value: " + rowIdSrc );

				if ( sTargets != null ) {
					targetList = new ArrayList<>( Arrays.asList( sTargets.split( "," ) ) );

					// Column and target lists pair up by position, so their counts must match.
					if ( columnList.size() != targetList.size() ) {
						ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "invalid number of columns to targets" );
						DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING,
							null,
							ResourceManager.getInstance().getStringForApp( "@string/$msgBoxInvalidActionColumnToTargetsNumber" )
								+ action.getName() );
						return false;
					}
					for ( int i = 0; i < targetList.size(); i++ ) {
						ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, ( i + 1 ) + ". source: " + targetList.get( i ) );
						GnValue srcValue = resolveObrolioValue( action, actionSource2, targetList.get( i ) );
						if ( srcValue != null ) {
							srcValue.setColumn_Id( columnList.get( i ) );
							ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION,
								logTag,
								( i + 1 ) + ". column:" + columnList.get( i ) + ", source prepared value: " + srcValue.toString() );
						} else {
							ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION,
								logTag,
								( i + 1 ) + ". column:" + columnList.get( i ) + ", source prepared value: null" );
						}
						// A source that resolves to null is still put, so that column is included
						// in the update as null.
						values.put( columnList.get( i ), srcValue );
					}

				}

				boolean result = false;
				// Any exception from the storage update is logged and reported as false rather
				// than passed to the caller.
				try {
					result = StorageManager.getInstance().updateRow( tableName, values );
					ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "End of rawUpdate." );
				} catch ( Exception e ) {
					ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Error on rawUpdate." );
					e.printStackTrace();
				}
				return result;

			} else {
				ObrolioLogger.log( ObrolioLogger.LogGroup.EXCEPTION, logTag, "Invalid table,rowId signature, skipping update." );
				DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING,
					null,
					ResourceManager.getInstance().getStringForApp( "@string/$msgBoxActionsRepositoryErrorOnUpdate" ) );
				return false;
			}

		} else {
			ObrolioLogger.log( ObrolioLogger.LogGroup.EXCEPTION,
				logTag,
				"Invalid action signature, skipping update. Action needs to have two semicolumns." );
			DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING,
				null,
				ResourceManager.getInstance().getStringForApp( "@string/$msgBoxActionsRepositoryErrorOnUpdate" ) );
			return false;
		}

	}

	/**
	 * Every path clears the transaction-active flag, so later actions no longer run inside a
	 * transaction.
	 */
	public boolean endTransaction( Action2 action, View actionSource2 ) {

		// Ending a transaction that was never started counts as a failure.
		if ( !StorageManager.getInstance().isTransactionStarted() ) {
			StorageManager.getInstance().setTransactionActive( false );
			ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Transaction service was not started, aborting." );
			return false;
		}
		boolean result = false;
		// A started service with no active transaction counts as success, because there is nothing
		// to commit.
		if ( StorageManager.getInstance().getActiveTransaction() == null ) {
			StorageManager.getInstance().setTransactionActive( false );
			ObrolioLogger.log( ObrolioLogger.LogGroup.ACTION, logTag, "Transaction service has no transactions, aborting." );
			result = true;
		} else {
			// The flag is cleared after the commit, so the outcome of the commit does not keep the
			// transaction marked active.
			result = StorageManager.getInstance().getActiveTransaction().commit();
			StorageManager.getInstance().setTransactionActive( false );
		}

		return result;
	}

}
