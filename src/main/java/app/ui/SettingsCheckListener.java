/*
 * Radio-group listener that asks its GroupMuteFragment owner to update the save button whenever
 * the checked option changes, whichever option is chosen.
 */
package app.ui;

import android.widget.RadioGroup;

public final class SettingsCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final GroupMuteFragment owner;
    public SettingsCheckListener(GroupMuteFragment owner) { this.owner = owner; }

    @Override public final void onCheckedChanged(RadioGroup group, int checkedId) {
        owner.updateSaveButton();
    }
}
