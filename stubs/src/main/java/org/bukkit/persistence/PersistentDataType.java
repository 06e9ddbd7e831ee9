// Stand-in for the Paper API: a type names the class its values have.
package org.bukkit.persistence;

public record PersistentDataType<T>(Class<T> type) {

    public static final PersistentDataType<Byte> BYTE = new PersistentDataType<>(Byte.class);
}
