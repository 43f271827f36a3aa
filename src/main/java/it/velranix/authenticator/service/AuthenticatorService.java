/*
 * A bound service keeps the latest code for each token and sets an exact alarm for when that code
 * expires. The alarm restarts the service with action "ALARM_<id>", and onStartCommand regenerates
 * the code, reschedules and pushes the fresh code to every registered Messenger. onBind must come
 * first: it creates the binder, the cached state and the AlarmManager, and until then alarm
 * intents are ignored. Clients use the binder to add, remove or reset tokens and to fetch codes,
 * and each call is forwarded to the outer service, which shares InternalState's two id-keyed maps.
 */
package it.velranix.authenticator.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.velranix.authenticator.Constants;
import it.velranix.authenticator.model.Token;
import it.velranix.authenticator.model.TokenCode;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AuthenticatorService extends Service {

    private static final String LOG_TAG = AuthenticatorService.class.getSimpleName();

    /**
     * Stays null until the first onBind, which also creates internalState, so both are set
     * together.
     */
    private AuthenticatorServiceBinder serviceBinder = null;

    private AlarmManager alarmMgr;

    private InternalState internalState = null;

    public AuthenticatorService() {
        super();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null && intent.getAction() != null && intent.getAction().contains("ALARM")) {

            // Alarms that arrive before any bind, for example after a sticky restart, are dropped
            // because the state is not built yet.
            if(serviceBinder != null && internalState != null) {

                // For action "ALARM_42" the text after the first underscore is "42", giving key
                // 42.
                Integer keyToUpdateToken = Integer.valueOf(intent.getAction().substring(intent.getAction().indexOf("_") + 1));

                InternalState.Data data = this.internalState.getInternalStateFromKey(keyToUpdateToken);

                // The token is null when its id was deleted or reset after the alarm was set, so
                // such alarms neither reschedule nor notify.
                if (data != null && data.token != null) {
                    generateCodeAndTriggerNewScheduling(data.token);
                    // getTokenCode calls generateCode again instead of reading the code just
                    // cached.
                    serviceBinder.sendMessageToMessengers(getTokenCode(keyToUpdateToken));
                }
            }
        }

        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Repeated binds reuse the same binder and state, so cached tokens survive further client
        // connections.
        if(serviceBinder == null) {
            serviceBinder = new AuthenticatorServiceBinder(this);
            internalState = new InternalState();
        }

        if(alarmMgr == null) {
            alarmMgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        }

        return serviceBinder;
    }


    /**
     * Tokens are processed one by one, and a failure is logged and reported to Crashlytics so the
     * remaining tokens are still scheduled.
     */
    public void insertTokenList(List<Token> tokens) {
        if(tokens != null && !tokens.isEmpty()){
            for(Token token : tokens){

                try {
                    generateCodeAndTriggerNewScheduling(token);
                }catch (Exception exc) {
                    String excMsg = exc.getMessage();
                    Log.e(LOG_TAG, excMsg != null ? excMsg:"", exc);

                    FirebaseCrashlytics.getInstance().recordException(exc);
                }
            }
        }
    }

    private void deleteToken(Integer tokenId) {
        this.internalState.removeInternalStateFromKey(tokenId);
    }

    private TokenCode getTokenCode(Integer tokenId) {
        // Precondition: the id must be cached, since an unknown id leaves token null and
        // dereferencing it throws.
        return this.internalState.getInternalStateFromKey(tokenId).token.generateCode();
    }

    private void resetTokenSecret() {
        this.internalState.resetTokenSecret();
    }

    /**
     * Generates a code, caches it with its token and sets an alarm for now plus the code's
     * remaining time; any failure is logged and reported rather than thrown.
     */
    private void generateCodeAndTriggerNewScheduling(Token token){

        try {
            final TokenCode code = token.generateCode();

            internalState.setProgressItemAndAuthenticator(token.getId(), code, token);

            Intent intent = new Intent("ALARM_" + token.getId(), null, getApplicationContext(),
                    AuthenticatorService.class);
            // The request code is always 18, but the actions differ per token, so each token has
            // its own PendingIntent. FLAG_CANCEL_CURRENT replaces the earlier alarm for the same
            // token.
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 18, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // setExact is used from KitKat on, because plain set may be deferred there and the
            // code would refresh late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmMgr.setExact(AlarmManager.RTC,
                        System.currentTimeMillis() + code.getTimeRemains(), pendingIntent);
            } else {
                alarmMgr.set(AlarmManager.RTC,
                        System.currentTimeMillis() + code.getTimeRemains(), pendingIntent);
            }
        }catch(Exception exc){

            String excMsg = exc.getMessage();
            Log.e(LOG_TAG, excMsg != null ? excMsg:"", exc);

            FirebaseCrashlytics.getInstance().recordException(exc);
        }

    }


    /**
     * Forwards client calls to the outer service and keeps the set of Messengers that receive
     * refreshed codes.
     */
    public final class AuthenticatorServiceBinder extends Binder {

        private Set<Messenger> messengers = new HashSet<>();

        public AuthenticatorServiceBinder(AuthenticatorService authenticatorService) {
            this.service = authenticatorService;
        }

        public void insertTokenList(List<Token> tokens) {
            if(service != null) {
                service.insertTokenList(tokens);
            }
        }

        public void insertToken(Token token) {
            if(service != null) {
                service.generateCodeAndTriggerNewScheduling(token);
            }
        }

        public void deleteToken(Integer tokenId) {
            if(service != null) {
                service.deleteToken(tokenId);
            }
        }

        public TokenCode getTokenCode(Integer tokenId) {
            if(service != null) {
                return service.getTokenCode(tokenId);
            } else {
                return null;
            }
        }

        public void resetTokenSecret() {
            if(service != null) {
                service.resetTokenSecret();
            }
        }

        /**
         * HashSet.add leaves an equal element already present in place, so removing first makes
         * the newly passed instance the one stored.
         */
        public synchronized void addMessenger(final Messenger messenger) {
            messengers.remove(messenger);
            messengers.add(messenger);
        }

        public synchronized void removeMessenger(final Messenger messenger) {
            messengers.remove(messenger);
        }

        /**
         * Message what MSG_REFRESH_AUTHENTICATOR with the code under KEY_REFRESH_AUTHENTICATOR is
         * the contract receivers read; a failed send is logged and the loop continues.
         */
        public synchronized void sendMessageToMessengers(TokenCode tokenCode) {
            for (final Messenger messenger : messengers) {
                try {

                    Message msg = Message.obtain();
                    Bundle b = new Bundle();
                    b.putSerializable(Constants.KEY_REFRESH_AUTHENTICATOR, tokenCode);
                    msg.what = Constants.MSG_REFRESH_AUTHENTICATOR;
                    msg.setData(b);

                    messenger.send(msg);
                } catch (final RemoteException e) {
                    String excMsg = e.getMessage();
                    Log.e(LOG_TAG, excMsg != null ? excMsg:"", e);

                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        // Attributes

        private AuthenticatorService service;
    }

    /**
     * Keeps the last code and the token for each id in two concurrent maps, and the synchronized
     * methods keep the pair consistent when they are changed together.
     */
    public final class InternalState {

        private Map<Integer, TokenCode> cacheCode;
        private Map<Integer, Token> cacheToken;

        public InternalState(){
            cacheCode = new ConcurrentHashMap<>();
            cacheToken = new ConcurrentHashMap<>();
        }

        public synchronized void setProgressItemAndAuthenticator(Integer tokenId, TokenCode code, Token token) {
            cacheCode.put(tokenId, code);
            cacheToken.put(tokenId, token);
        }

        public synchronized void removeInternalStateFromKey(Integer tokenId) {
            cacheToken.remove(tokenId);
            cacheCode.remove(tokenId);
        }

        public synchronized Data getInternalStateFromKey(Integer tokenId) {
            // Always returns a new Data, with null fields for an id that is not cached.
            return new Data(cacheCode.get(tokenId), cacheToken.get(tokenId));
        }

        /**
         * Resets every cached token's secret and then empties both maps, so later alarms for those
         * ids find no token.
         */
        public synchronized void resetTokenSecret() {
            for(Map.Entry<Integer, Token> entry : cacheToken.entrySet()) {
                entry.getValue().resetSecret();
            }

            cacheToken.clear();
            cacheCode.clear();
        }

        public final class Data {
            TokenCode code;
            Token token;

            public Data(TokenCode code, Token token) {
                this.token = token;
                this.code = code;
            }
        }
    }
}
