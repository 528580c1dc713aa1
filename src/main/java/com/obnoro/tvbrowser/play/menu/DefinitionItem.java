/*
 * Menu entry for one playback definition. Applying it stores definition.name() under
 * key_last_selected_definition before anything else. When a source is playing, it then sends a
 * local broadcast with extra_video_definition_is_switching set to true, and asks PlayController to
 * switch. The level passed in goes unchanged to OptionItem, where OptionItemsView compares it to
 * find the top and bottom rows.
 */
package com.obnoro.tvbrowser.play.menu;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.play.Definition;
import com.obnoro.tvbrowser.play.retry.PlayController;
import com.quamerio.lib.android.preferences.PreferencesManager;
import com.quamerio.lib.android.util.Logger;

class DefinitionItem extends OptionItem {
    private Definition definition = null;

    public DefinitionItem(Definition definition, int level) {
        super(level);
        this.definition = definition;
    }

    @Override
    void apply() {
        // The value stored is name(), not the display text that label() shows.
        PreferencesManager.getDefault().putString("key_last_selected_definition", definition.name());
        Logger.info("jdoe", "选择的清晰度是  " + definition.getDisplayName());
        String sourceName = PlayController.getInstance().getCurrentSourceName();
        // With no current source the choice is only saved. No broadcast is sent and switchDefinition is
        // not called.
        if (!TextUtils.isEmpty(sourceName)) {
            // sdk_youku must match exactly and sdk_tudou matches in any case. Only these two names
            // get their own action. Every other non-empty source name gets the general action, and
            // both carry the same extra.
            if (sourceName.equals("sdk_youku") || sourceName.equalsIgnoreCase("sdk_tudou")) {
                Intent i = new Intent("com.obnoro.tvbrowser.ACTION_YOUKU_VIDEO_SWITCH_DEFINITION");
                i.putExtra("extra_video_definition_is_switching", true);
                LocalBroadcastManager.getInstance(BrowserApplication.getInstance()).sendBroadcast(i);
            } else {
                Intent i = new Intent("com.obnoro.tvbrowser.ACTION_VIDEO_SWITCH_DEFINITION");
                i.putExtra("extra_video_definition_is_switching", true);
                LocalBroadcastManager.getInstance(BrowserApplication.getInstance()).sendBroadcast(i);
            }
            // The switch itself runs through PlayController.switchDefinition with the new definition.
            PlayController.getInstance().switchDefinition(definition);
        }
    }

    @Override
    String label() {
        return definition.getDisplayName();
    }

    Definition getDefinition() {
        return definition;
    }
}
