/*
 * Adapts an ItemList to IndexedItemSource by passing its size and a default index to the base
 * class and reading items by index.
 */
package unnamed;

public final class ItemListWrapper extends IndexedItemSource {
    public final ItemList items;

    public ItemListWrapper(ItemList items, int defaultIndex) {
        super(items.size(), defaultIndex);
        this.items = items;
    }

    @Override // unnamed.IndexedItemSource
    public final Object getItem(int index) {
        return this.items.get(index);
    }
}
