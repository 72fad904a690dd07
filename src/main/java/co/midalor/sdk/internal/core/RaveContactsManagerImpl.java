/*
 * Manages the signed-in user's contact list on top of a shared "me" manager and its cache, and
 * runs friend syncs through the connect plugins that the authentication manager registers. Reads
 * come back at once from the cache; update, add and delete calls first register a completion
 * callback on the me manager and then issue the request, so the reply reaches the caller's
 * listener. Friend syncs over several plugins run one after another by walking a single iterator
 * through callbacks. External contact fetches can be filtered by whether each contact also appears
 * in the cached list of friends using this application.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveSharingManager;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsPostField;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookContact;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Callers must have initialized the SDK first, since most public methods begin with
 * assertInitialized().
 */
public class RaveContactsManagerImpl extends RaveCoreSupport implements RaveContactsManager, RaveCoreContacts {

    protected static final String TAG = RaveContactsManagerImpl.class.getName();

    /**
     * When set, this decorator rather than the elapsed-time check decides whether a non-forced
     * Facebook sync is needed.
     */
    private RaveLiveContactsDecorator liveContactsDecorator;
    private int pluginReturnFromSyncCheckCount;

    public RaveContactsManagerImpl( Context context ) {
        super( context );
    }

    /**
     * Recursion step of the sequential sync: each plugin's completion calls back here, so plugins
     * sync strictly one at a time and the listener gets null once the iterator is exhausted, even
     * if individual syncs failed.
     */
    private void attemptFriendsSyncNextOrDone( final Iterator<RaveConnectPlugin> pluginIterator, final RaveCompletionListener listener ) {
        if( pluginIterator.hasNext() ) {
            tryFriendsSyncIterator( pluginIterator, listener );
        } else {
            listener.onComplete( null );
        }
    }

    /**
     * A plugin that has never synced (null date) always needs a sync; otherwise the elapsed
     * milliseconds are compared directly with the ContactsUpdateInterval setting. For example, a
     * sync 600000 ms ago with an interval of 3600000 returns false.
     */
    private boolean checkShouldSyncContactsByDate( RaveConnectPlugin plugin ) {
        Date lastFriendsSyncDate = plugin.getLastFriendsSyncDate();
        return lastFriendsSyncDate == null
            || ( new Date().getTime() - lastFriendsSyncDate.getTime() ) > RaveSettings.getAsInteger( RaveSettings.General.ContactsUpdateInterval );
    }

    /**
     * With INCLUDE_ALL the list is passed through untouched; any other filter first refreshes the
     * app-friends list from the server, so it costs a network round trip and fails through to the
     * listener if that refresh fails.
     */
    private void filterContactsAndCallback( final RaveContactsFilter filter, final List<RaveContact> combinedContacts,
            final RaveContactsListener listener ) {
        if( filter != RaveContactsFilter.INCLUDE_ALL ) {
            updateAllUsingThisApplication( new RaveCompletionListener() {
                @Override
                public void onComplete( RaveException exception ) {
                    if( exception != null ) {
                        callSafely( TAG, listener, null, exception );
                    } else {
                        // Read from the cache only after the refresh above has completed, so the
                        // comparison uses current data.
                        List<RaveContact> usingThisApp = getAllUsingThisApplication();
                        List<RaveContact> returnContacts = new ArrayList<RaveContact>();
                        for( RaveContact contact : combinedContacts ) {
                            // A contact counts as using the app when its Facebook or Google+
                            // external id matches a cached app friend.
                            boolean isUsingApp = isContactOfAny( usingThisApp, contact );
                            // Any filter other than INCLUDE_ALL and EXCLUDE_USING_APP keeps only
                            // contacts that use the app.
                            if( filter == RaveContactsFilter.EXCLUDE_USING_APP ) {
                                if( !isUsingApp ) {
                                    returnContacts.add( contact );
                                }
                            } else {
                                if( isUsingApp ) {
                                    returnContacts.add( contact );
                                }
                            }
                        }
                        callSafely( TAG, listener, returnContacts, null );
                    }
                }
            } );
        } else {
            // The same list instance passed in is handed to the listener, with no copy made here.
            callSafely( TAG, listener, combinedContacts, null );
        }
    }

    /**
     * Returns an empty, never null, list when the cache yields null or no contacts, so callers can
     * iterate without checks.
     */
    private static List<RaveContact> getRaveContacts( List<Contact> contacts ) {
        ArrayList<RaveContact> raveContacts = new ArrayList<RaveContact>();

        if( contacts != null && contacts.isEmpty() == false ) {
            for( Contact contact : contacts ) {
                raveContacts.add( new RaveContactImpl( contact ) );
            }
        }

        return raveContacts;
    }

    /**
     * A compared contact whose id under this key is null never matches, so two contacts both
     * lacking the id are not treated as equal.
     */
    private static boolean isContactOf( String externalSourceKey, List<RaveContact> usingThisApp, RaveContact contact ) {
        boolean isUsingApp = false;
        for( RaveContact compareContact : usingThisApp ) {
            // The key indexes each contact's external-id map; the match is on exact string
            // equality.
            String contactId = compareContact.getExternalIds().get( externalSourceKey );
            if( contactId != null && contactId.equals( contact.getExternalIds().get( externalSourceKey ) ) ) {
                isUsingApp = true;
                break;
            }
        }
        return isUsingApp;
    }

    /**
     * Google+ is checked only when the Facebook key found no match.
     */
    private static boolean isContactOfAny( List<RaveContact> usingThisApp, RaveContact contact ) {
        return isContactOf( "Facebook", usingThisApp, contact ) || isContactOf( "Google+", usingThisApp, contact );
    }

    /**
     * The raw Collection cast re-types the plugin collection returned by the authentication
     * manager so it can be iterated as RaveConnectPlugin.
     */
    private void tryFriendsSyncAll( final RaveCompletionListener listener ) {
        Collection<RaveConnectPlugin> connectPlugins = (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins();
        Iterator<RaveConnectPlugin> pluginIterator = connectPlugins.iterator();
        attemptFriendsSyncNextOrDone( pluginIterator, listener );
    }

    /**
     * Called only after hasNext() was confirmed, so next() has an element to return.
     */
    private void tryFriendsSyncIterator( final Iterator<RaveConnectPlugin> pluginIterator, final RaveCompletionListener listener ) {
        RaveConnectPlugin nextPlugin = pluginIterator.next();
        // force is false here, so each plugin syncs only if its enabled state, decorator or
        // interval allows it.
        tryFriendsSync( nextPlugin.getKeyName(), false, new RaveCompletionListener() {
            @Override
            public void onComplete( RaveException exception ) {
                // The exception is dropped, so one failing plugin does not stop the remaining
                // plugins from syncing.
                attemptFriendsSyncNextOrDone( pluginIterator, listener );
            }
        } );
    }

    @Override
    public void addContactsByUsername( List<String> usernames, RaveCompletionListener listener ) {
        assertInitialized();
        // The callback must be set before postContacts so the server response is delivered to this
        // listener.
        MidaLor.getManager().getMeManager().setOperationCallback( createCompletionCallback( TAG, listener ) );
        MidaLor.getManager().getMeManager().postContacts( ContactsSource.GG, ContactsPostField.USERNAMES, usernames );
    }

    @Override
    public void addPhoneBookContactsByEmail( List<String> emails, RaveCompletionListener listener ) {
        assertInitialized();
        MidaLor.getManager().getMeManager().setOperationCallback( createCompletionCallback( TAG, listener ) );
        // Same request shape as the username add, but tagged as phone-book contacts keyed by
        // email.
        MidaLor.getManager().getMeManager().postContacts( ContactsSource.CONTACTS, ContactsPostField.EMAILS, emails );
    }

    /**
     * Null listeners are ignored, and any throwable from the listener is logged instead of
     * propagating into SDK callback code.
     */
    protected void callSafely( String tag, RaveContactsListener listener, List<RaveContact> contacts, RaveException exception ) {
        if( listener != null ) {
            try {
                listener.onComplete( contacts, exception );
            } catch( Throwable t ) {
                RaveLog.e( tag, "Error calling onComplete for listener " + listener.getClass().getName(), t );
            }
        }
    }

    @Override
    public RaveContact createContactInstance( String displayName, String profileImageUrl, String raveId, String sourceTypeString ) {
        // Builds a local contact object only; nothing is sent to the server or stored in the
        // cache.
        return new RaveContactImpl( sourceTypeString, raveId, displayName, profileImageUrl );
    }

    @Override
    public void deleteContact( String raveId, RaveCompletionListener listener ) {
        assertInitialized();
        MidaLor.getManager().getMeManager().setOperationCallback( createCompletionCallback( TAG, listener ) );
        // Completion is reported through the callback registered just above, not by a return
        // value.
        MidaLor.getManager().getMeManager().deleteContact( raveId );
    }

    @Override
    public void fetchExternalFrom( String externalSource, final RaveContactsFilter filter, final RaveContactsListener listener ) {
        assertInitialized();

        // The plugin must exist and have last reported ready; otherwise the listener gets an
        // exception naming the provider instead of a fetch.
        final RaveConnectPlugin connectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin( externalSource );
        // getLastKnownReadiness is a cached flag, so readiness is not re-checked before fetching.
        if( connectPlugin != null && connectPlugin.getLastKnownReadiness() ) {
            connectPlugin.fetchExternalContacts( new RaveContactsListener() {
                @Override
                public void onComplete( List<RaveContact> externalContacts, RaveException exception ) {
                    if( exception != null ) {
                        callSafely( TAG, listener, null, exception );
                    } else {
                        filterContactsAndCallback( filter, externalContacts, listener );
                    }
                }
            } );
        } else {
            // Delivered synchronously, before this method returns.
            callSafely( TAG, listener, null, new RaveException( "Provider [" + externalSource + "] not available" ) );
        }
    }

    @Override
    public void fetchExternalFromAll( final RaveContactsFilter filter, final RaveContactsListener listener ) {
        assertInitialized();

        // tracks which plugins have reported back; the listener is called once all have
        final HashMap<String, Boolean> callbackStatus = new HashMap<String, Boolean>();
        // Each plugin starts as pending under its key name; plugins with equal key names share one
        // entry.
        for( RaveConnectPlugin lp : (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins() ) {
            callbackStatus.put( lp.getKeyName(), false );
        }
        // With no plugins at all there is nothing to wait for, so the filter runs at once on an
        // empty list.
        if( callbackStatus.isEmpty() ) {
            filterContactsAndCallback( filter, new ArrayList<RaveContact>(), listener );
            return;
        }

        final List<RaveContact> combinedContacts = new ArrayList<RaveContact>();

        for( final RaveConnectPlugin lp : (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins() ) {
            // Plugins that are not ready or cannot supply external contacts are marked done
            // immediately without fetching, so they never block completion.
            if( lp.getLastKnownReadiness() && lp.supportsExternalContacts() ) {
                lp.fetchExternalContacts( new RaveContactsListener() {
                    @Override
                    public void onComplete( List<RaveContact> externalContacts, RaveException exception ) {
                        // The map and combined list are guarded together because plugin callbacks
                        // may arrive on other threads; the filter and listener also run while this
                        // lock is held.
                        synchronized( callbackStatus ) {
                            if( externalContacts != null ) {
                                combinedContacts.addAll( externalContacts );
                            }
                            callbackStatus.put( lp.getKeyName(), true );
                            boolean allDone = true;
                            for( String key : callbackStatus.keySet() ) {
                                // The final callback fires only when this check sees every entry
                                // true, which happens once, on the last plugin to report. With
                                // plugins A (fetching) and B (skipped), whichever of A's callback
                                // or B's marking comes second triggers it.
                                if( callbackStatus.get( key ).equals( false ) ) {
                                    allDone = false;
                                    break;
                                }
                            }
                            if( allDone ) {
                                filterContactsAndCallback( filter, combinedContacts, listener );
                            }
                        }
                    }
                } );
            } else {
                // A contact list from a failed fetch is still counted: the plugin is marked done,
                // and only non-null contacts are merged.
                synchronized( callbackStatus ) {
                    callbackStatus.put( lp.getKeyName(), true );
                    boolean allDone = true;
                    for( String key : callbackStatus.keySet() ) {
                        if( callbackStatus.get( key ).equals( false ) ) {
                            allDone = false;
                        }
                    }
                    if( allDone ) {
                        filterContactsAndCallback( filter, combinedContacts, listener );
                    }
                }
            }
        }
    }

    @Override
    public List<RaveContact> getAll() {
        assertInitialized();
        // Served purely from the cache; call updateAll first to refresh it.
        return getRaveContacts( MidaLor.getManager().getMeManager().getCache().loadContacts() );
    }

    @Override
    public List<RaveContact> getAllUsingApplication( String appId ) {
        assertInitialized();
        return getRaveContacts( MidaLor.getManager().getMeManager().getCache().loadFriends( appId ) );
    }

    @Override
    public List<RaveContact> getAllUsingThisApplication() {
        assertInitialized();
        // The application id comes from RaveSettings, so this matches getAllUsingApplication with
        // the configured id.
        return getRaveContacts( MidaLor.getManager().getMeManager().getCache().loadFriends( RaveSettings.get( RaveSettings.General.ApplicationID ) ) );
    }

    @Override
    public RaveContact getContactByRaveId( String raveId ) {
        assertInitialized();
        // Returns whatever the cache finds, which may be null for an unknown id.
        return MidaLor.getManager().getMeManager().getCache().getContactByRaveId( raveId );
    }

    @Override
    public List<RaveContact> getFacebook() {
        assertInitialized();
        // Facebook contacts are cached separately from the general list and wrapped here into a
        // new, never null, list.
        List<FacebookContact> facebookContacts = MidaLor.getManager().getMeManager().getCache().loadFacebookContacts();
        ArrayList<RaveContact> contacts = new ArrayList<RaveContact>();

        if( facebookContacts != null && facebookContacts.isEmpty() == false ) {
            for( FacebookContact fbContact : facebookContacts ) {
                contacts.add( new RaveContactImpl( fbContact ) );
            }
        }

        return contacts;
    }

    @Override
    public void inviteToAppVia( String source, List<RaveContact> contacts, String shareExtras, final RaveCompletionListener listener ) {
        assertInitialized();
        // An empty string is passed as the third shareVia argument; the share results are
        // discarded and only the exception is forwarded.
        MidaLor.sharingManager.shareVia( source, contacts, "", shareExtras, new RaveSharingManager.RaveShareRequestsListener() {
            @Override
            public void onComplete( List<RaveSharingManager.RaveShareRequest> result, RaveException exception ) {
                // The listener is called directly, so a null listener here raises an exception
                // inside the sharing callback.
                listener.onComplete( exception );
            }
        } );
    }

    @Override
    public boolean isFriendSyncEnabled( String externalSource ) {
        boolean returnValue = false;

        // Without a plugin or a current token the answer is always false, whatever the stored sync
        // state is.
        final RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin( externalSource );
        // getCurrentToken being non-null is the only token check made here.
        if( plugin != null && plugin.getCurrentToken() != null ) {
            RaveConnectPlugin.RaveFriendsSyncState friendsSyncState = plugin.getFriendsSyncState();
            if( friendsSyncState == RaveConnectPlugin.RaveFriendsSyncState.ENABLED ) {
                // ENABLED counts as enabled when the user is not authenticated; once authenticated
                // it also requires the plugin to be ready.
                returnValue = ( !MidaLor.isAuthenticated() || plugin.getLastKnownReadiness() );
            } else if( friendsSyncState == RaveConnectPlugin.RaveFriendsSyncState.DISABLED ) {
                // respect explicit disabled setting
                returnValue = false;
            } else {
                List<String> autoSyncFriends = RaveSettings.getAsList( RaveSettings.General.AutoSyncFriends );
                // With no explicit choice, sync is on only for a ready plugin whose source name
                // appears in the AutoSyncFriends setting list.
                returnValue = plugin.getLastKnownReadiness() && ( autoSyncFriends != null && autoSyncFriends.contains( externalSource ) );
            }
        }
        return returnValue;
    }

    @Override
    public void setLiveContactsDecorator( RaveLiveContactsDecorator liveContactsDecorator ) {
        // A null value disables decorator checks, and non-forced Facebook syncs fall back to the
        // date interval.
        this.liveContactsDecorator = liveContactsDecorator;
    }

    public void setPhoneBookAutoUpdate( boolean b ) {}

    @Override
    public void startFriendSyncFor( final String externalSource, final RaveCompletionListener listener ) {

        final RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin( externalSource );

        // Fails fast without showing progress when the source has no plugin.
        if( plugin == null ) {
            callSafely( TAG, listener, new RaveException( "No plugin for " + externalSource ) );
            return;
        }
        // Every path below dismisses this progress indicator before reporting to the listener.
        MidaLor.getProgress().show( "Connecting with " + plugin.getDisplayName() + "...", null );
        ( (RaveCoreAuthentication) MidaLor.authenticationManager ).acquireToken( plugin, new RaveCompletionListener() {
            @Override
            public void onComplete( RaveException exception ) {
                if( exception == null ) {
                    // The enabled flag is set before syncing so that tryFriendsSync's
                    // isFriendSyncEnabled check can pass.
                    plugin.setFriendsSyncEnabled( true );
                    // Forced, so the sync runs even if the interval has not elapsed.
                    tryFriendsSync( externalSource, true, new RaveCompletionListener() {
                        @Override
                        public void onComplete( RaveException exception ) {
                            MidaLor.getProgress().dismiss();
                            if( listener != null ) {
                                listener.onComplete( exception );
                            }
                        }
                    } );
                } else {
                    // Token acquisition failed; friend sync stays in its previous state.
                    MidaLor.getProgress().dismiss();
                    callSafely( TAG, listener, exception );
                }
            }
        } );
    }

    @Override
    public void stopFriendSyncFor( String externalSource ) {
        // Only the flag is cleared; an unknown source is silently ignored.
        RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin( externalSource );
        if( plugin != null ) {
            plugin.setFriendsSyncEnabled( false );
        }
    }

    @Override
    public void tryFriendsSync( final String externalSource, final boolean force, final RaveCompletionListener listener ) {

        // A missing plugin is reported as an exception; a disabled sync or one not yet due is
        // reported as success with a null exception.
        final RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin( externalSource );

        if( plugin == null ) {
            callSafely( TAG, listener, new RaveException( "No plugin for " + externalSource ) );
        } else {
            // only sync when friends sync is enabled; unless forced, let the live decorator or the sync interval decide
            if( isFriendSyncEnabled( externalSource ) ) {
                // Copied so the date check can promote a non-forced call to a sync without
                // changing the parameter.
                boolean forceSync = force;
                if( !forceSync ) {
                    // For Facebook with a decorator, the decorator alone decides and the date
                    // interval is not consulted.
                    if( externalSource.equals( "Facebook" ) && liveContactsDecorator != null ) {
                        liveContactsDecorator.checkNeedsSync( new RaveLiveContactsDecorator.NeedsSyncCallback() {
                            @Override
                            public void needsSync( boolean needs ) {
                                if( needs ) {
                                    plugin.syncFriends( listener );
                                } else {
                                    callSafely( TAG, listener, null );
                                }
                            }
                        } );
                        // The decorator callback completes the listener, so this path must not
                        // fall through to the null callback below.
                        return;
                    }
                    // Example: with an interval of 3600000, a plugin last synced two hours ago is
                    // synced now.
                    if( checkShouldSyncContactsByDate( plugin ) ) {
                        forceSync = true;
                    }
                }
                if( forceSync ) {
                    plugin.syncFriends( listener );
                    return;
                }
            }
            // Reached when sync is disabled or not due; the caller sees success.
            callSafely( TAG, listener, null );
        }
    }

    @Override
    public void updateAll( final RaveCompletionListener listener ) {
        assertInitialized();
        // All plugin syncs finish first, so the contacts fetched afterwards reflect freshly synced
        // friends; sync errors are not passed on.
        tryFriendsSyncAll( new RaveCompletionListener() {
            @Override
            public void onComplete( RaveException exception ) {
                // When a ThirdPartySource is configured, only contacts from that source are
                // requested.
                String source = RaveSettings.get( RaveSettings.General.ThirdPartySource );
                MidaLor.getManager().getMeManager().setOperationCallback( createCompletionCallback( TAG, listener ) );
                if( source != null ) {
                    MidaLor.getManager().getMeManager().getContacts( source );
                } else {
                    MidaLor.getManager().getMeManager().getContacts();
                }
            }
        } );
    }

    @Override
    public void updateAllUsingApplication( final String appId, final RaveCompletionListener listener ) {
        assertInitialized();
        // Same sync-then-fetch order as updateAll, scoped to friends using the given application.
        tryFriendsSyncAll( new RaveCompletionListener() {
            @Override
            public void onComplete( RaveException exception ) {
                MidaLor.getManager().getMeManager().setOperationCallback( createCompletionCallback( TAG, listener ) );
                MidaLor.getManager().getMeManager().getFriendsForApplication( appId );
            }
        } );
    }

    @Override
    public void updateAllUsingThisApplication( final RaveCompletionListener listener ) {
        assertInitialized();
        // Used by the filtered fetch paths, so filtering also triggers a friend sync across all
        // plugins.
        tryFriendsSyncAll( new RaveCompletionListener() {
            @Override
            public void onComplete( RaveException exception ) {
                MidaLor.getManager().getMeManager().setOperationCallback( createCompletionCallback( TAG, listener ) );
                MidaLor.getManager().getMeManager().getFriendsForApplication( RaveSettings.get( RaveSettings.General.ApplicationID ) );
            }
        } );
    }

    @Override
    public void updateFacebook( RaveCompletionListener listener ) {
        assertInitialized();
        // Refreshes only the Facebook contact cache read by getFacebook; no plugin sync is run.
        MidaLor.getManager().getMeManager().setOperationCallback( createCompletionCallback( TAG, listener ) );
        MidaLor.getManager().getMeManager().getFacebookContacts();
    }
}
