/*
 * Keeps the current user's list of blocked ids in memory. Init loads it from per-account shared
 * preferences, and Finalize writes it back only when Add or Remove changed it. When no stored list
 * exists, Init requests one through BlockCommandHandler and starts with an empty list. Each public
 * accessor first waits on a monitor, for up to five seconds, until Init has signalled that loading
 * ended.
 */
package net.wellevo.matchup.services;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.wellevo.matchup.commands.BlockCommandHandler;
import net.wellevo.matchup.viewmodels.ContextProvider;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class BlockService extends ServiceBase {

    /**
     * Set to true in Init's finally block even when loading fails, which releases any threads
     * waiting in VerifyInitialized.
     */
    private Boolean isInitialized = false;

    // Monitor for waiting until Init has loaded the block list
    private final Object initLock = new Object();

    /**
     * Dirty flag: Finalize saves only when it is set, then clears it.
     */
    private boolean _changed;

    /**
     * Newest entries come first, because Add inserts at index 0.
     */
    private List<String> _blockList;

    public void Add(String id){
        VerifyInitialized();
        // Ids already present are skipped, so the list holds no duplicates added through Add.
        if (!_blockList.contains(id)){
            _blockList.add(0,id);
            _changed = true;
        }
    }

    public void Remove(String guyId){
        VerifyInitialized();
        if (_blockList.contains(guyId)){
            _blockList.remove(guyId);
            _changed = true;
    }    }

    public boolean Contains(String guyId){
        VerifyInitialized();
        boolean contains = false;
        try {

            // Any failure is logged and reported as not blocked (false).
            contains =_blockList.contains(guyId);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return contains;
    }

    private void VerifyInitialized(){
        // The condition is checked again under the lock, so a thread arriving after Init has
        // notified returns at once instead of waiting out the timeout.
        if (!isInitialized){
            synchronized (initLock){
                try {
                    if (!isInitialized) {
                        // Waits at most 5000 ms; after a timeout the caller continues whether or
                        // not Init has finished.
                        initLock.wait(5000);
                    }
                }catch (InterruptedException ex){
                    ex.printStackTrace();
                }
            }
        }
    }


    @Override
    public void Finalize() {
        // Nothing is saved without an application context and a user id, since the preference file
        // name is built from the id; the dirty flag then stays set for a later call.
        if (ContextProvider.getApplicationContext() != null && ServiceProvider.getInstance().getUserId() != null){
            if (_changed) {
                BlockListDTO blistListDTO = new BlockListDTO();
                blistListDTO.BlockedGuys = _blockList;
                String str = null;
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    str = objectMapper.writeValueAsString(blistListDTO);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If serialization fails nothing is written, but the dirty flag below is still
                // cleared.
                if (str != null) {
                    // Per-account preference file keyed by user id; mode 0 is private access.
                    SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("BlockList", str);
                    // commit writes synchronously, so the list is stored by the time Finalize
                    // returns.
                    editor.commit();
                }
                _changed = false;
            }
        }
    }

    @Override
    public void Init() {
        try {
            // Loads only once: a list already in memory is kept, so repeated Init calls do not
            // reload it from storage.
            if (ContextProvider.getApplicationContext() != null && ServiceProvider.getInstance().getUserId() != null && _blockList == null) {
                SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), 0);
                String str = null;
                if (settings.contains("BlockList")) {
                    str = settings.getString("BlockList", null);
                } else {
                    // With no stored list, a fetch is requested through BlockCommandHandler and
                    // this call goes on with an empty list.
                    BlockCommandHandler.GetBlockList(null);
                }
                BlockListDTO blistListDTO = null;
                if (str != null) {
                    try {
                        ObjectMapper objectMapper = new ObjectMapper();
                        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        blistListDTO = objectMapper.readValue(str, BlockListDTO.class);
                    } catch (IOException e) {
                    }
                }
                // Missing or unparseable JSON falls back to an empty list, because read errors are
                // swallowed above.
                if (blistListDTO == null) {
                    blistListDTO = new BlockListDTO();
                    blistListDTO.BlockedGuys = new ArrayList<>();
                    setBlockList(new ArrayList<String>());
                }
                setBlockList(blistListDTO.BlockedGuys);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        } finally {
            // Ensures a non-null list even if an exception escaped before the list was set.
            if (_blockList == null){
                setBlockList(new ArrayList<String>());
            }

            // The flag is set and the notification sent under the same lock, so waiters in
            // VerifyInitialized wake as soon as loading ends.
            synchronized (initLock){
                isInitialized = true;
                initLock.notifyAll();
            }
        }
    }

    public List<String> GetBlockList() {
        VerifyInitialized();
        return _blockList;
    }

    private void setBlockList(List<String> blockList){
        _blockList = blockList;
    }
}
