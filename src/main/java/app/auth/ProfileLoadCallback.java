package app.auth;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnobex.host.MainActivity;

import java.util.ArrayDeque;
import java.util.Iterator;

import collect.ConcatIterable;
import collect.ConcatIterator;
import gl.GlHelper;
import gl.GraphicsException;
import media.TextureFactory;
import media.TextureInfo;

/**
 * Also serves as a texture pool: {@code layout} then holds the free textures and
 * {@code owner} the textures in use.
 */
public final class ProfileLoadCallback implements ResultCallback {
    /**
     * The meaning of owner and layout depends on the constructor. For a profile load they hold the
     * fragment and its refresh layout; for a pool they hold the in-use and free deques.
     */
    public final Object owner;
    public final Object layout;
    public final boolean refreshing;
    public final int count;

    public ProfileLoadCallback(boolean refreshing, int count) {
        this.count = count;
        this.refreshing = refreshing;
        this.layout = new ArrayDeque<>(count);
        this.owner = new ArrayDeque<>(count);
    }

    /**
     * Requires an empty pool. Allocates exactly count textures of one size, all initially free.
     */
    public void fillPool(TextureFactory factory, int width, int height) throws GraphicsException {
        ArrayDeque free = (ArrayDeque) this.layout;
        GlHelper.checkState(free.isEmpty());
        GlHelper.checkState(((ArrayDeque) this.owner).isEmpty());

        for (int i = 0; i < this.count; ++i) {
            free.add(factory.createTextureInfo(GlHelper.generateTexture(width, height, this.refreshing), width, height));
        }
    }

    public void clearPool() throws GraphicsException {
        Iterator iterator = this.pooledIterator();

        while (((ConcatIterator) iterator).hasNext()) {
            ((TextureInfo) ((ConcatIterator) iterator).next()).release();
        }

        ((ArrayDeque) this.layout).clear();
        ((ArrayDeque) this.owner).clear();
    }

    /**
     * Allocates on first use. Otherwise the first pooled texture's size decides whether everything
     * is released and reallocated; for example, pooled 640x480 textures asked for at 1280x720 are
     * all replaced.
     */
    public void ensurePooled(TextureFactory factory, int width, int height) throws GraphicsException {
        if (!((ConcatIterator) this.pooledIterator()).hasNext()) {
            this.fillPool(factory, width, height);
            return;
        }
        TextureInfo texture = (TextureInfo) ((ConcatIterator) this.pooledIterator()).next();
        if (texture.width != width || texture.height != height) {
            this.clearPool();
            this.fillPool(factory, width, height);
        }
    }

    @Override
    public void onResult(Object o) {
        Session session = (Session) o;
        ProfileFragment fragment = (ProfileFragment) this.owner;
        SwipeRefreshLayout layout = (SwipeRefreshLayout) this.layout;
        // Drops the result if the view was recreated (the layout no longer matches) or the
        // fragment is no longer added.
        if (fragment.refreshLayout != layout || !fragment.isAdded()) {
            return;
        }
        fragment.refreshing = false;
        // With keepRefreshing set, the spinner is left running here.
        if (!this.refreshing) {
            layout.setRefreshing(false);
        }

        // count holds the requestVersion at request time. If a save or avatar change bumped it
        // since, the loaded user is stale and discarded.
        if (this.count == fragment.requestVersion) {
            User user = session.user;
            boolean changed = !user.nickname.equals(fragment.profile.nickname)
                    || !user.signature.equals(fragment.profile.signature)
                    || !user.avatar.equals(fragment.profile.avatar)
                    || !user.username.equals(fragment.profile.username);

            // The profile is always replaced, but views and the host activity are updated only
            // when a shown field changed.
            fragment.profile = user;
            if (changed) {
                fragment.updateViews();
            }

            if (changed && fragment.getActivity() instanceof MainActivity) {
                ((MainActivity) fragment.getActivity()).updateUser(user);
            }
        }
    }

    public int pooledCount() {
        // Before the first fill this reports count, the number the pool will hold; afterwards it
        // reports the free textures only.
        return !((ConcatIterator) this.pooledIterator()).hasNext() ? this.count : ((ArrayDeque) this.layout).size();
    }

    @SuppressWarnings("unchecked")
    public Iterator pooledIterator() {
        Iterable[] iterables = new Iterable[2];
        iterables[0] = (ArrayDeque) this.layout;
        iterables[1] = (ArrayDeque) this.owner;

        // getClass() throws NullPointerException on a null entry, so both deques must be set.
        for (int i = 0; i < 2; ++i) {
            iterables[i].getClass();
        }

        return new ConcatIterable(iterables).iterator();
    }

    @Override
    public void onError(ApiException error) {
        ProfileFragment fragment = (ProfileFragment) this.owner;
        SwipeRefreshLayout layout = (SwipeRefreshLayout) this.layout;
        if (fragment.refreshLayout == layout && fragment.isAdded()) {
            fragment.refreshing = false;
            if (!this.refreshing) {
                layout.setRefreshing(false);
            }

            // Only an expired session signs out. Other errors just stop the spinner.
            if (!error.isSessionExpired()) {
                return;
            }

            ProfileFragment.signOut(fragment);
        }
    }

    /**
     * Moves the oldest free texture to the in-use deque. Throws once all count textures are taken.
     */
    public TextureInfo acquire() {
        ArrayDeque free = (ArrayDeque) this.layout;
        if (free.isEmpty()) {
            throw new IllegalStateException("Textures are all in use. Please release in-use textures before calling useTexture.");
        } else {
            TextureInfo texture = (TextureInfo) free.remove();
            ((ArrayDeque) this.owner).add(texture);
            return texture;
        }
    }

    public ProfileLoadCallback(ProfileFragment owner, SwipeRefreshLayout layout, boolean refreshing, int count) {
        this.owner = owner;
        this.layout = layout;
        this.refreshing = refreshing;
        this.count = count;
    }

    public ProfileLoadCallback(String layout, String owner, int count, boolean refreshing) {
        this.layout = layout;
        this.count = count;
        this.owner = owner;
        this.refreshing = refreshing;
    }
}
