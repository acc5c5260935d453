// Library-only parts of app.auth.ProfileLoadCallback (media3-effect TexturePool: fillPool, clearPool, ensurePooled, pooledCount, pooledIterator, acquire and the pool constructor),
// moved out of the build: the real media3-effect jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 7-16: imports used only by the texture pool
import java.util.ArrayDeque;
import java.util.Iterator;

import collect.ConcatIterable;
import collect.ConcatIterator;
import gl.GlHelper;
import gl.GraphicsException;
import media.TextureFactory;
import media.TextureInfo;


// first-commit lines 31-78: TexturePool(boolean useHighPrecisionColorComponents, int capacity), fillPool, clearPool, ensurePooled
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


// first-commit lines 117-136: pooledCount, pooledIterator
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


// first-commit lines 156-169: acquire (useTexture)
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

