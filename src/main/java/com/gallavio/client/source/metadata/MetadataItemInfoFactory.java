package com.gallavio.client.source.metadata;

/**
 * Holds the rows (column, label, value) of an item's information panel.
 */
public class MetadataItemInfoFactory {

    public static class MetadataInfo {

        public String column;
        public String key;
        public String value;

        public MetadataInfo(String column, String key, String value) {
            this.column = column;
            this.key = key;
            this.value = value;
        }
    }
}
