/*
 * Stores, fetches and removes one small JPEG per product in the product_menu_photo table. Saving
 * reads a JPEG or PNG file, checks its size and pixel count, decodes it at reduced resolution, and
 * scales it to fit 480 pixels on the longer side over white. The bytes are then inserted or
 * replaced only for an active, sellable product. Saving and deleting first check the PRODUCTS
 * permission on the call's own connection, while loading checks none and fetches many products in
 * one query.
 */
package in.ovid.retailpos.service;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import in.ovid.retailpos.database.RetailDatabase;

public final class ProductPhotoService {
    public Map<Long, byte[]> loadPhotos(Collection<Long> productIds) throws SQLException {
        // Returning early keeps the query from being built with an empty IN list.
        if (productIds.isEmpty()) return Map.of();
        // Builds one placeholder per id, so three ids give "?,?,?". The loop below binds the ids
        // in the same iteration order, starting at position 1.
        final String placeholders = String.join(",", Collections.nCopies(productIds.size(), "?"));
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT product_id, jpeg FROM product_menu_photo WHERE product_id IN ("
                     + placeholders + ")")) {
            int position = 1;
            for (long productId : productIds) statement.setLong(position++, productId);
            // Products without a photo row are absent from the map rather than mapped to null.
            final Map<Long, byte[]> photos = new HashMap<>();
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) photos.put(result.getLong(1), result.getBytes(2));
            }
            return photos;
        }
    }

    public void savePhoto(long productId, Long userId, Path source) throws IOException, SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            CatalogService.requirePermission(connection, userId, "PRODUCTS");
            // Decoding happens only after the permission check has passed.
            final byte[] jpeg = scaleToJpeg(source);
            // The INSERT ... SELECT writes a row only when the product exists, is active and is
            // sellable. ON CONFLICT replaces any earlier photo for that product.
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO product_menu_photo(product_id, jpeg)
                    SELECT product_id, ? FROM product WHERE product_id = ? AND active = 1 AND is_sellable = 1
                    ON CONFLICT(product_id) DO UPDATE SET jpeg = excluded.jpeg
                    """)) {
                statement.setBytes(1, jpeg);
                statement.setLong(2, productId);
                // Zero affected rows means the product was missing, inactive or not for sale.
                if (statement.executeUpdate() == 0) {
                    throw new IllegalArgumentException("Choose an active product for sale.");
                }
            }
        }
    }

    public void deletePhoto(long productId, Long userId) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM product_menu_photo WHERE product_id = ?")) {
            CatalogService.requirePermission(connection, userId, "PRODUCTS");
            statement.setLong(1, productId);
            // Deleting a product that has no photo affects no rows and raises nothing.
            statement.executeUpdate();
        }
    }

    private byte[] scaleToJpeg(Path source) throws IOException {
        // The limit is 16 × 1024 × 1024 = 16,777,216 bytes, checked before any decoding.
        if (Files.size(source) > 16L * 1024 * 1024) {
            throw new IOException("Choose a photo smaller than 16 MB.");
        }
        try (ImageInputStream input = ImageIO.createImageInputStream(source.toFile())) {
            if (input == null) throw new IOException("Unable to open this photo.");
            final Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            // Only the first reader ImageIO offers is tried, and its format name decides
            // acceptance.
            if (!readers.hasNext()) throw new IOException("Choose a JPEG or PNG photo.");
            final ImageReader reader = readers.next();
            try {
                final String format = reader.getFormatName();
                if (!("JPEG".equalsIgnoreCase(format) || "PNG".equalsIgnoreCase(format))) {
                    throw new IOException("Choose a JPEG or PNG photo.");
                }
                reader.setInput(input, true, true);
                final int sourceWidth = reader.getWidth(0);
                final int sourceHeight = reader.getHeight(0);
                // Multiplying as long avoids int overflow. A 8000×6000 image (48,000,000 pixels)
                // passes, while 8001×6000 is rejected.
                if ((long) sourceWidth * sourceHeight > 48_000_000L) {
                    throw new IOException("Choose a photo under 48 megapixels.");
                }
                // Decode large photos at reduced resolution before the final scaling.
                final int subsampling = Math.max(1, Math.max(sourceWidth, sourceHeight) / 960);
                final ImageReadParam parameters = reader.getDefaultReadParam();
                // For example, 4000×3000 gives 4000/960 = 4, so the image decodes at 1000×750. Any
                // side up to 1919 pixels gives 1, meaning full resolution.
                parameters.setSourceSubsampling(subsampling, subsampling, 0, 0);
                final BufferedImage image = reader.read(0, parameters);
                // The scale is capped at 1.0, so small images are never enlarged. A 1000×750
                // decode gets scale 0.48 and becomes 480×360.
                final double scale = Math.min(1.0, 480.0 / Math.max(image.getWidth(), image.getHeight()));
                // The floor of 1 keeps very thin images drawable: a width that rounds to 0 becomes
                // 1.
                final int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
                final int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
                final BufferedImage shrunk = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                final Graphics2D graphics = shrunk.createGraphics();
                try {
                    // White background for areas the source leaves transparent.
                    graphics.setColor(Color.WHITE);
                    graphics.fillRect(0, 0, width, height);
                    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    graphics.drawImage(image, 0, 0, width, height, null);
                } finally {
                    graphics.dispose();
                }
                final ByteArrayOutputStream output = new ByteArrayOutputStream();
                // ImageIO.write returns false when no JPEG writer accepts the image.
                if (!ImageIO.write(shrunk, "jpeg", output)) throw new IOException("Unable to save this photo.");
                return output.toByteArray();
            } finally {
                // The reader is released even when reading fails, and the input stream is closed
                // by the outer try.
                reader.dispose();
            }
        }
    }
}
