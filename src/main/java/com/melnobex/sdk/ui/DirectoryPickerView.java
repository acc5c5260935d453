/*
 * Scrollable contact picker that turns a list of profiles into adapter rows, with header rows when
 * sectioned, and can jump to a header. setItems builds the rows. It either replaces the adapter's
 * rows or, when they are unchanged, refreshes only the rows whose checked or disabled state
 * changed. scrollToSection searches those rows for a header by name. Both do nothing until adapter
 * is assigned.
 */
package com.melnobex.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ui.ProfileSnapshot;
import app.ui.CacheKey;
import app.ui.ContactListAdapter;

public final class DirectoryPickerView extends RecyclerView {
    public ContactListAdapter adapter;

    public DirectoryPickerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        // disable item prefetching
        linearLayoutManager.setItemPrefetchEnabled(false);
        setLayoutManager(linearLayoutManager);
        // With no item animator, refreshRow updates don't animate.
        setItemAnimator(null);
        setBackgroundColor(ContextCompat.getColor(context, 2131099764));
    }

    public final void scrollToSection(String str) {
        ContactListAdapter adapter = this.adapter;
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (adapter != null && layoutManager != null) {
            int i = 0;
            while (true) {
                if (i >= adapter.items.size()) {
                    i = -1;
                    break;
                }
                CacheKey getItem = (CacheKey) adapter.items.get(i);
                // Only header rows (size 1) match, so a profile row is never the target; the first
                // matching header wins.
                if (getItem.size == 1 && str.equals(getItem.name)) {
                    break;
                }
                i++;
            }
            if (i != -1) {
                stopScroll();
                // stopScroll runs first so a running fling does not carry the list past the
                // target; offset 0 puts the header at the top.
                layoutManager.scrollToPositionWithOffset(i, 0);
            }
        }
    }

    public final void setItems(List list, boolean z, Set set, Set set2) {
        String sectionKey;
        ContactListAdapter adapter = this.adapter;
        if (adapter != null) {
            ArrayList arrayList = new ArrayList();
            String str = null;
            for (ProfileSnapshot profileSnapshot : (List<ProfileSnapshot>) list) {
                if (z) {
                    sectionKey = profileSnapshot.alias;
                } else {
                    sectionKey = null;
                }
                // A header is added each time the alias differs from the previous one. Aliases A,
                // A, B give header A, p1, p2, header B, p3, while A, B, A give two A headers. With
                // z false or a null alias no header is added.
                if (!(sectionKey == null || sectionKey.equals(str))) {
                    arrayList.add(new CacheKey(1, sectionKey, (ProfileSnapshot) null));
                    str = sectionKey;
                }
                arrayList.add(new CacheKey(2, (String) null, profileSnapshot));
            }
            // These are copies, so later changes to the caller's sets don't reach the adapter.
            Set hashSet = new HashSet(set);
            Set<String> hashSet2 = new HashSet<>(set2);
            if (!adapter.items.equals(arrayList)) {
                adapter.items = arrayList;
                adapter.checkedIds = hashSet;
                adapter.disabledIds = hashSet2;
                adapter.rebuildRows();
                return;
            }
            // same rows: only refresh those whose checked or disabled state changed
            Set<String> set3 = adapter.checkedIds;
            Set<String> set4 = adapter.disabledIds;
            adapter.checkedIds = hashSet;
            adapter.disabledIds = hashSet2;
            for (int i = 0; i < adapter.items.size(); i++) {
                CacheKey item = (CacheKey) adapter.items.get(i);
                if (item.size == 2) {
                    String str2 = item.transform.userId;
                    if (set3.contains(str2) != hashSet.contains(str2) || set4.contains(str2) != hashSet2.contains(str2)) {
                        adapter.refreshRow(i);
                    }
                }
            }
        }
    }
}
