package app.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Selection of the group member picker. selected holds the picked rows by user id; initial holds,
 * per id, whether it started selected (members of the picker's initial role, or a restored
 * state); changes holds, per id, the selection state that now differs from initial (true added,
 * false removed). A picker without an initial role starts empty, so every pick is a change to
 * true.
 */
public final class PickerSelection {
    public final LinkedHashMap<String, ProfileSnapshot> selected = new LinkedHashMap<>();
    public final LinkedHashMap<String, Boolean> initial = new LinkedHashMap<>();
    public final LinkedHashMap<String, Boolean> changes = new LinkedHashMap<>();
    /** Every row seen, so a removed row can still be reported with its name and avatar. */
    public final LinkedHashMap<String, ProfileSnapshot> known = new LinkedHashMap<>();

    /** Keeps the row's latest name and avatar for the result. */
    public void remember(ProfileSnapshot item) {
        known.put(item.userId, item);
    }

    /** Forgets everything, before a saved selection is restored. */
    public void clear() {
        selected.clear();
        initial.clear();
        changes.clear();
        known.clear();
    }

    /**
     * A loaded row with its initial state. The first state seen for an id stays, so a page loaded
     * again neither undoes the user's picks nor resets a restored selection.
     */
    public void setSelected(ProfileSnapshot item, boolean initiallySelected) {
        remember(item);
        String id = item.userId;
        if (initial.containsKey(id) || changes.containsKey(id)) {
            if (selected.containsKey(id)) {
                selected.put(id, item);
            }
            return;
        }
        initial.put(id, initiallySelected);
        if (initiallySelected) {
            selected.put(id, item);
        }
    }

    /**
     * Picks or unpicks a row. Picking past maximum rows is refused (false) and changes nothing;
     * unpicking always succeeds.
     */
    public boolean toggle(ProfileSnapshot item, int maximum) {
        String id = item.userId;
        remember(item);
        if (selected.containsKey(id)) {
            selected.remove(id);
        } else {
            if (selected.size() >= maximum) {
                return false;
            }
            selected.put(id, item);
        }
        boolean now = selected.containsKey(id);
        Boolean start = initial.get(id);
        if (now == (start != null && start)) {
            changes.remove(id);
        } else {
            changes.put(id, now);
        }
        return true;
    }

    /** The rows whose change is value (true added, false removed), in the order they changed. */
    public List<ProfileSnapshot> itemsWithChange(boolean value) {
        ArrayList<ProfileSnapshot> items = new ArrayList<>();
        for (java.util.Map.Entry<String, Boolean> change : changes.entrySet()) {
            ProfileSnapshot item = known.get(change.getKey());
            if (change.getValue() == value && item != null) {
                items.add(item);
            }
        }
        return items;
    }
}
