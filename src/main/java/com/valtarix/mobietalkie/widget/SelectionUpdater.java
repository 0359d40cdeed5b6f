package com.valtarix.mobietalkie.widget;

final class SelectionUpdater implements Runnable {

    private GalleryView host;

    SelectionUpdater(GalleryView view) {
        host = view;
    }

    @Override
    public final void run() {
        GalleryView.refreshGallery(host);
        host.owner.itemView.invalidate();
        // A single item is selected automatically
        if (host.owner.itemView.items.size() == 1) {
            host.owner.selectedItem = (GalleryItem) host.owner.itemView.items.get(0);
            host.owner.selectedItem.selected = true;
        }
    }
}
