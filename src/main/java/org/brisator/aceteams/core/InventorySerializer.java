/*
 * Converts an inventory to Base64 text and back. The writer emits the slot count and then one
 * serialized object per slot, with empty slots written as null. The reader replays that layout
 * into a target inventory. Both directions wrap any failure in an IllegalStateException.
 */
package org.brisator.aceteams.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.yaml.snakeyaml.external.biz.base64Coder.Base64Coder;

/**
 * Inventory Serializer to encode Inventory stacks to a base64 text string.
 */
public class InventorySerializer {

    /**
     * Serialize Inventory into String.
     * @param inventory the Inventory.
     * @return serialized representation.
     */
    public static String serializeInventory(Inventory inventory) {
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(byteOutputStream);

            // The leading size tells the reader how many objects follow, even when the target
            // inventory has a different size.
            dataOutput.writeInt(inventory.getSize());

            for (int i = 0; i < inventory.getSize(); i++) {
                dataOutput.writeObject(inventory.getItem(i));
            }

            // Closing the object stream flushes its buffered data, so it must happen before the
            // byte array is taken.
            dataOutput.close();
            return Base64Coder.encodeLines(byteOutputStream.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException("Unable to save item stacks.", e);
        }
    }

    /**
     * Deserialize String back into the inventory.
     * @param data the base64 String.
     * @param inventory target inventory.
     */
    public static void deserializeInventory(String data, Inventory inventory) {
        try {
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(Base64Coder.decodeLines(data));
            BukkitObjectInputStream dataInput = new BukkitObjectInputStream(byteInputStream);

            int size = dataInput.readInt();
            for (int i = 0; i < size; i++) {
                // Stored slots beyond the target's size are still read and discarded so the stream
                // stays aligned. For example, 54 stored slots read into a 27-slot inventory fill
                // slots 0–26 and skip 27–53. If fewer slots are stored than the target holds, the
                // remaining target slots are left untouched.
                if (i < inventory.getSize()) {
                    inventory.setItem(i, (ItemStack) dataInput.readObject());
                } else {
                    dataInput.readObject();
                }
            }

            dataInput.close();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read item stacks.", e);
        }
    }
}
