/*
 * Decides whether the active user may use the launcher app by checking role definitions from
 * configuration.xml against the user's access entries for the current app id. Access is granted
 * when no configuration file exists, when the role list is null or empty, or when all of one
 * role's table permissions are present in the user's matching entries. Any exception while reading
 * or checking denies access.
 */
package app.util2;

import com.talrovik.ag.storage.api.entity.AbstractAgDocument;
import com.talrovik.ag.storage.api.entity.Action;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.EntryAcl;
import com.talrovik.ag.storage.couch.service.generation.TablesGeneratorImpl;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RolePlatform;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleTableType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.StorageManager;

import app.storage.AppDirectories;

import java.util.AbstractCollection;
import java.util.List;

public abstract class RoleAccessChecker {

    public static boolean hasRequiredRoles( AgUser activeUser ) {
        
        final AppDirectories bfmStorageDirectories = AppDirectories.INSTANCE;
        Boolean grantedAccess = null;

        // there is no configuration, access granted
        try {
        	if ( !bfmStorageDirectories.getDatabaseFolder().getFile( "configuration.xml" ).exists() ) {
	            return true;
	        }
        	
            List<EntryAcl> entryAclList = activeUser. getEntryAclsByAppId( ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() );
            
            // read list of the roles from configuration
            TablesGeneratorImpl config = new TablesGeneratorImpl();
            List< RoleType > roleTypeList = config.generateRoles( bfmStorageDirectories.getDatabaseFolder().getFile( "configuration.xml" ), RolePlatform.LAUNCHER );
            
            // Roles are defined but the user has no entries for this app, so no role can be
            // satisfied.
            if ( roleTypeList != null && roleTypeList.size() > 0 && entryAclList != null && entryAclList.size() == 0 )
            {
                return false;
            }
            
            if ( roleTypeList == null ){
                return true;
            }
            
            for ( final RoleType roleType : roleTypeList ){
            	
                // Each role starts granted and loses that when a referenced table requires an
                // action its matching entry lacks; e.g. a table needing READ and UPDATE against an
                // entry holding only READ denies that role.
                grantedAccess = true;
                for ( final RoleTableType tableType : roleType.getTables() ){
                    final AbstractAgDocument document = StorageManager.getInstance().getDocument( tableType.getId() );
                    // Tables whose document is not in storage are skipped, and a table with no
                    // matching entry does not revoke the role.
                    if ( document == null ){
                        continue;
                    }
                    for ( final EntryAcl entryAcl : entryAclList ){
                    	final AbstractCollection list = entryAcl.getActions();
                        if ( document.getId().equals( entryAcl.getTableId() ) ){
                            if ( tableType.isCreate() && !list.contains( Action.CREATE ) ){
                                grantedAccess = false;
                            }
                            if ( tableType.isDelete() && !list.contains( Action.DELETE ) ){
                                grantedAccess = false;
                            }
                            if ( tableType.isRead() && !list.contains( Action.READ ) ){
                                grantedAccess = false;
                            }
                            if ( tableType.isUpdate() && !list.contains( Action.UPDATE ) ){
                                grantedAccess = false;
                            }
                        }
                    }
                }
                // The first fully satisfied role grants access; otherwise the loop moves on, and
                // grantedAccess keeps the last role's false.
                if ( grantedAccess ){
                    return true;
                }

            }
            
        } catch ( Exception e ){
            e.printStackTrace();
            return false;
        }
        // Null means the role list was empty, so access is granted; after a non-empty list this is
        // false, because a true would have returned inside the loop.
        if ( grantedAccess != null ){
            return grantedAccess;
        }
        return true;
    }

}
