package flipboard.service;

import androidx.collection.ArrayMap;
import app.util.MapUtils;
import flipboard.json.JsonUtils;
import flipboard.toolbox.Joiner;
import flipboard.util.Logger;

import java.util.Map;

/**
 * Metadata of an item, loaded lazily from the database on first access.
 */
public class ItemMetadata {
    /**
     * A single logger is shared by all instances.
     */
    static final Logger LOG = FlipboardManager.getInstance().getLogger();

    ItemRef item;

    /**
     * Null until loaded; an empty map once loaded without any stored metadata.
     */
    Map<String, Object> metadata;

    public ItemMetadata(ItemRef item) {
        this.item = item;
    }

    /**
     * The first call loads from the database. After that, the map is never null, so later calls
     * skip the database.
     */
    private Map<String, Object> getMetadata() {
        if (metadata == null) {
            loadMetadata();
        }
        return metadata;
    }

    private void loadMetadata() {
        // Metadata is read from the item's own table by id. A failed query is logged and is not
        // rethrown.
        FlipboardManager.getInstance().runDbRequest(item.getTableName(), new DbCallback(){
            @Override
            public void execute() {
                try {
                    query(Joiner.format("select metadata from %s where id=?", table), String.valueOf(item.getId()));
                    if (cursor.moveToNext()) {
                        // The query selects "metadata" but the blob is read as "metaData". This
                        // relies on the getBlob column lookup matching those names.
                        setMetadata(getBlob("metaData"));
                    }
                } catch (Exception e) {
                    LOG.warning("Unexpected exception: %s loading %s.%d.metadata", e, table, item.getId());
                }
                // ensure we keep an empty map so we don't bang on the database looking for metadata we don't have
                if (metadata == null) {
                    metadata = new ArrayMap<>();
                }
            }
        });
    }

    /**
     * Equality compares only the metadata contents, and this loads both sides from the database
     * when needed; hashCode hashes the same contents.
     */
    @Override
    public boolean equals(Object another) {
        return (another instanceof ItemMetadata && getMetadata().equals(((ItemMetadata) another).getMetadata()));
    }

    @Override
    public int hashCode() {
        return getMetadata().hashCode();
    }

    @Override
    public String toString() {
        // This never triggers a load. It shows the in-memory state only.
        return (metadata == null) ? "<not loaded>" : JsonUtils.toJson(metadata);
    }

    public Map<String, Object> filterMetadata(String trimPrefix) {
        return MapUtils.subMap(getMetadata(), trimPrefix);
    }

    /**
     * Null bytes become an empty map, which marks the metadata as loaded so the database is not
     * queried again.
     */
    public void setMetadata(byte[] metadataBytes) {
        if (metadataBytes != null) {
            metadata = JsonUtils.fromJson(metadataBytes, Map.class);
        } else {
            metadata = new ArrayMap<>();
        }
    }

    public boolean getMetadataFlag(String identifier) {
        return MapUtils.getBoolean(getMetadata(), identifier, false);
    }
}
