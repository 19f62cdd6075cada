package in.ovid.retailpos;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.database.SchemaMigrator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Test helper: a freshly migrated database under the test user.home (one JVM per test class). */
public final class TestDatabase {
    private TestDatabase() {
    }

    public static void fresh() throws Exception {
        Path data = Path.of(System.getProperty("user.home"), ".ovid", "retailpos", "data");
        if (Files.exists(data)) {
            try (Stream<Path> paths = Files.walk(data)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
            }
        }
        RetailDatabase.initialize();
        SchemaMigrator.migrate();
    }
}
