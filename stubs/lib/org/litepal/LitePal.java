/*
 * Stand-in for LitePal's LitePal facade (org.litepal, which no registry here serves), over
 * Android's SQLite. Only what the app uses: initialize(Context), which reads assets/litepal.xml
 * (dbname, version, <list><mapping class="..."/></list>) and opens the database with one table
 * per mapped class, and the static queries of LitePalRepository. The models have no
 * associations, so isEager is accepted and ignored.
 */
package org.litepal;

import android.content.Context;
import android.util.Xml;

import org.litepal.crud.ModelStore;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class LitePal {

    private LitePal() {
    }

    /**
     * Reads assets/litepal.xml and opens the database it names, creating the tables of the mapped
     * classes; on a version change the missing columns are added.
     */
    public static void initialize(Context context) {
        String dbName = null;
        int version = 1;
        List<Class<?>> classes = new ArrayList<>();
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "dbname":
                        dbName = parser.getAttributeValue(null, "value");
                        break;
                    case "version":
                        version = Integer.parseInt(parser.getAttributeValue(null, "value").trim());
                        break;
                    case "mapping":
                        classes.add(Class.forName(parser.getAttributeValue(null, "class").trim()));
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException | XmlPullParserException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot read assets/litepal.xml", e);
        }
        if (dbName == null) {
            throw new IllegalStateException("litepal.xml names no dbname");
        }
        if (!dbName.endsWith(".db")) {
            dbName = dbName + ".db";
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Unlike LitePal, whose initialize only keeps the context and opens the database on first
        // use, this stub opens it here, so a bad litepal.xml fails at once.
        ModelStore.open(app, dbName, version, classes);
    }

    /** All rows of the table of {@code modelClass}. */
    public static <T> List<T> findAll(Class<T> modelClass, boolean isEager) {
        return ModelStore.query(modelClass, null, null);
    }

    /** The row with this id, or null. */
    public static <T> T find(Class<T> modelClass, long id, boolean isEager) {
        List<T> rows = ModelStore.query(modelClass, "id = ?", new String[]{String.valueOf(id)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * A query restricted by {@code conditions[0]}, a WHERE clause with {@code ?} placeholders,
     * whose values are the remaining conditions.
     */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /** Deletes the row with this id; returns the number of rows deleted. */
    public static int delete(Class<?> modelClass, long id) {
        return ModelStore.delete(modelClass, id);
    }
}
