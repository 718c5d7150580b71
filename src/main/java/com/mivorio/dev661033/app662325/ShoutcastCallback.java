/*
 * Result callback that passes a shoutcast result for one item to the owner's track info dialog and
 * records the key of failed requests.
 */
package com.mivorio.dev661033.app662325;

final class ShoutcastCallback implements ResultCallback {

    final AudioItem item;
    final Audio194577 owner;
    
    ShoutcastCallback(Audio194577 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastInfo result) {
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onStatus(String key, int result) {
        // Codes -3 and -1 both store the key as lastFailedUrl; any other code is ignored.
        switch (result) {
        case -3:
            // fall-through
        case -1: 
            owner.lastFailedUrl = key;
            break;
        }
    }

}
