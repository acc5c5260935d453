package app.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * People picked in a contact picker (group create, adding members). selectedIds keeps the pick
 * order and survives a saved state on its own; selectedItems holds the rows known for those ids,
 * filled in again from the directory's pages after a restore.
 */
public final class SelectionStore {
    public final LinkedHashMap<String, ProfileSnapshot> selectedItems = new LinkedHashMap<>();
    public final LinkedHashSet<String> selectedIds = new LinkedHashSet<>();

    /**
     * Picks or unpicks a person. Locked ids (already members) can't be toggled and answer false;
     * otherwise the person flips and true is returned.
     */
    public boolean toggle(ProfileSnapshot item, Set locked) {
        String id = item.userId;
        if (locked.contains(id)) {
            return false;
        }
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
            selectedItems.remove(id);
        } else {
            selectedIds.add(id);
            selectedItems.put(id, item);
        }
        return true;
    }

    /** The picked ids in pick order, read-only. */
    public Set<String> selectedKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(selectedIds));
    }

    /** The picked rows in pick order (ids whose row isn't known yet are left out). */
    public List<ProfileSnapshot> selectedValues() {
        ArrayList<ProfileSnapshot> values = new ArrayList<>();
        for (String id : selectedIds) {
            ProfileSnapshot item = selectedItems.get(id);
            if (item != null) {
                values.add(item);
            }
        }
        return Collections.unmodifiableList(values);
    }

    /** Rows of a loaded page: picked people get their current name and avatar. */
    public void submitItems(List items) {
        for (ProfileSnapshot item : (List<ProfileSnapshot>) items) {
            if (selectedIds.contains(item.userId)) {
                selectedItems.put(item.userId, item);
            }
        }
    }
}
