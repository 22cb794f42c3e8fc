/*
 * Checks that the app's built-in source rules turn the shop's saved product pages into work
 * drafts. The rules are loaded once from the asset file; each test then reads page text, and
 * product JSON where given, from files on disk and calls ArtworkSource.parse. The eleven draft
 * fields are joined with bars and compared as one string, so the order in fields() must match
 * every expected list. The first test shows the same page yielding far fewer fields without its
 * JSON; the second shows a page alone filling the seven leading fields.
 */
package com.norbero.nfc.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The built-in rules (assets/sources.json) on the shop's two products, read as NewWorkActivity reads them. */
public class SourceRulesTest {

    @BeforeClass
    public static void rules() throws Exception {
        // Runs once before both tests, so each parses under the rules read from the app's own
        // asset file rather than a test copy.
        ArtworkSource.useRules(SourceRules.parse(read("src/main/assets/sources.json")));
    }

    private static String read(String path) throws Exception {
        return Files.readString(Paths.get(path));
    }

    /**
     * String.join writes a null element as the word null, so missing fields are compared too; here
     * series, notes and statement come out as null|null|null.
     */
    private static String[] fields(ArtworkSource.Draft d) {
        return new String[] {d.work, d.title, d.artist, d.year, d.artform, d.medium, d.size, d.imageUrl,
                d.series, d.notes, d.statement};
    }

    @Test
    public void productJsonFirstThenThePageAlone() throws Exception {
        String url = "https://shop.example/products/harbour-at-dawn";
        String page = read("stubs/shop/products/harbour-at-dawn");
        JSONObject product = new JSONObject(read("stubs/shop/products/harbour-at-dawn.json")).getJSONObject("product");
        ArtworkSource.Draft d = ArtworkSource.parse(url, page, product);
        assertEquals(String.join("|", "harbour-at-dawn", "Harbour at Dawn", "Mara Lind", "2021", "Painting",
                        "Oil on canvas", "40 x 50 cm", "https://shop.example/pictures/harbour-at-dawn.jpg",
                        null, null, null), String.join("|", fields(d)));
        assertEquals(7301234567890L, d.productId);
        assertEquals(product.getString("body_html"), d.descriptionHtml);
        assertEquals(url, d.sourceUrl);

        // The product JSON did not come: the page's Open Graph tags are all there is.
        d = ArtworkSource.parse(url, page, null);
        assertEquals(String.join("|", "harbour-at-dawn", "Harbour at Dawn", null, null, null, null, null,
                        "https://shop.example/pictures/harbour-at-dawn.jpg", null, null, null),
                String.join("|", fields(d)));
        // Without product JSON, the product id keeps its zero default and no description HTML is
        // taken.
        assertEquals(0, d.productId);
        assertNull(d.descriptionHtml);
    }

    @Test
    public void pageOnlyProductReadsItsJsonLd() throws Exception {
        String url = "https://shop.example/products/quiet-field";
        ArtworkSource.Draft d = ArtworkSource.parse(url, read("stubs/shop/products/quiet-field"), null);
        assertEquals(String.join("|", "quiet-field", "Quiet Field", "Mara Lind", "2019", "Painting",
                        "Acrylic on board", "30 x 40 cm", "https://shop.example/pictures/quiet-field.jpg",
                        null, null, null), String.join("|", fields(d)));
        assertEquals(0, d.productId);
        assertEquals("https://shop.example/products/quiet-field.json", ArtworkSource.shopifyJsonUrl(url));
    }
}
