package app.imagepicker;

import core.Unit;
import app.cache.DeviceCollection;
import functional.Thunk;

/**
 * Toggles one item in the selection using the selected flag captured at construction, not the
 * current contents of the set.
 */
public final class SelectionToggle implements Thunk {
    public final boolean selected;
    public final DeviceCollection selectedUris;
    public final AlbumItem uri;
    public final int maxCount;

    public SelectionToggle(boolean selected,
        DeviceCollection selectedUris, AlbumItem uri, int maxCount) {
        this.selected = selected;
        this.selectedUris = selectedUris;
        this.uri = uri;
        this.maxCount = maxCount;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.a;
        boolean selected = this.selected;
        AlbumItem uri = this.uri;
        DeviceCollection selectedUris = this.selectedUris;
        if (selected) {
            selectedUris.remove(uri.uri);
            return unit;
        }
        // Adding is capped. With maxCount 3 and three items already chosen, the tap does nothing.
        if (selectedUris.size() < maxCount) {
            selectedUris.add(uri.uri);
            return unit;
        }
        return unit;
    }
}
