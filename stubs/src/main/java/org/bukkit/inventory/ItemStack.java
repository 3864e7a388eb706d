/*
 * Stand-in for org.bukkit.inventory.ItemStack of the Minecraft server API: an item and its meta,
 * a written book's title, author and pages.
 */
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private ItemMeta meta;

    /**
     * The amount is ignored here, while Bukkit's ItemStack keeps it.
     */
    public ItemStack(Material type, int amount) {
        this.meta = type == Material.WRITTEN_BOOK ? new Book() : new ItemMeta() {
        };
    }

    /**
     * Returns the stored meta itself, while Bukkit returns a copy that takes effect only through
     * setItemMeta.
     */
    public ItemMeta getItemMeta() {
        return meta;
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }

    private static final class Book implements BookMeta {

        private String title;
        private String author;
        private List<String> pages = Arrays.asList();

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public boolean setTitle(String title) {
            this.title = title;
            return true;
        }

        @Override
        public String getAuthor() {
            return author;
        }

        @Override
        public void setAuthor(String author) {
            this.author = author;
        }

        @Override
        public List<String> getPages() {
            return pages;
        }

        @Override
        public void setPages(String... pages) {
            this.pages = Arrays.asList(pages);
        }
    }
}
