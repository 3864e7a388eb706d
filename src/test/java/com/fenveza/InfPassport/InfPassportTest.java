/*
 * Runs the plug-in end to end through StandInServer and checks what each player, the console, the
 * SQLite file and the log received. Every test gets a fresh plugins folder, a server whose printed
 * lines all go to one byte buffer, and a handler that copies log messages. run feeds console lines
 * and returns only the text they produced. stopAll waits for background tasks, so output from
 * asynchronous update checks is certain only in its result. checkUpdates points update checkers at
 * a local HTTP server, one path per player.
 */
package com.fenveza.InfPassport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenveza.InfPassport.service.UpdateChecker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plug-in as the server stand-in does and runs /passport as joined players and the
 * console, reading what each receiver got.
 */
class InfPassportTest {

    /**
     * Starts most plug-in replies, but some, such as the edit confirmation and the ask errors,
     * come without it, so each assertion spells it out where it applies.
     */
    private static final String PREFIX = "[InfPassport] ";

    /**
     * JUnit supplies a new empty directory for each test, so config.yml and passports.db never
     * carry over between tests.
     */
    @TempDir
    File plugins;

    /**
     * The handler reads raw record messages through getMessage, unformatted, so assertions match
     * the exact text the plug-in logged.
     */
    private final Logger logger = Logger.getLogger("InfPassport");
    /**
     * Synchronized because update checks log from scheduler pool threads while the test thread
     * reads the list.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private ByteArrayOutputStream bytes;
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        // Added before the server is built, because enabling the plug-in in the constructor
        // already starts an update check that logs.
        logger.addHandler(logHandler);
        bytes = new ByteArrayOutputStream();
        // Autoflush sends each printed line into bytes at once, and UTF-8 matches the decoding in
        // run and stopAll.
        server = new StandInServer(plugins, new PrintStream(bytes, true, "UTF-8"));
    }

    @AfterEach
    void stop() throws Exception {
        // Null after stopAll, which has already stopped it; the logger is shared by name across
        // tests, so the handler must be removed or copies would pile up.
        if (server != null) server.stop();
        logger.removeHandler(logHandler);
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        // A byte offset, not a character count: with 120 bytes already printed and 40 more from
        // these lines, bytes 120 to 160 are decoded.
        int from = bytes.size();
        for (String line : lines) server.run(line);
        return new String(bytes.toByteArray(), from, bytes.size() - from, StandardCharsets.UTF_8);
    }

    /** Stops the server, background tasks included, and returns everything printed. */
    private String stopAll() throws Exception {
        // Waits up to 20 seconds for background tasks and then disables the plug-in; setting
        // server to null keeps @AfterEach from stopping it twice.
        server.stop();
        server = null;
        // Returns everything printed since the server was built, not just the text since the last
        // run.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private String query(String sql) throws Exception {
        // Opens the database file directly under the data folder StandInServer derives from
        // plugin.yml's name, with its own connection closed after each query.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(plugins, "InfPassport/passports.db"));
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            // First column of the first row as text, or null when there are no rows; COUNT(*) on
            // an empty table gives "0".
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Serves each {name, body} on 127.0.0.1 (a null body answers 404) and checks it for a player of that name. */
    private String checkUpdates(final String[][] files) throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress().
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (final String[] file : files) {
            http.createContext("/" + file[0], new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    // A null body answers 404 with a short body; the declared length is the UTF-8
                    // byte count, not the character count.
                    byte[] body = (file[1] == null ? "нет" : file[1]).getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(file[1] == null ? 404 : 200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
        }
        http.start();
        try {
            for (String[] file : files) {
                // The player joins first because getPlayerExact gives null for a name that is not
                // online.
                run("join " + file[0]);
                new UpdateChecker(server.getPlugin(), "http://127.0.0.1:" + http.getAddress().getPort() + "/" + file[0])
                        .checkAsync(Bukkit.getPlayerExact(file[0]));
            }
            // The server is stopped while HTTP still answers, so queued checks can finish their
            // requests; the finally block shuts HTTP down even when a check throws.
            return stopAll();
        } finally {
            http.stop(0);
        }
    }

    // --- each command end to end ---

    @Test
    void startSavesConfigCreatesTableRegistersCommandAndChecksUpdates() throws Exception {
        assertTrue(new File(plugins, "InfPassport/config.yml").isFile());
        // Fails with an SQL error if the table was never created, so "0" proves both that the
        // table exists and that it is empty.
        assertEquals("0", query("SELECT COUNT(*) FROM passports"));
        assertTrue(run("console: /passport").startsWith("console: --- InfPassport ---\n"));
        stopAll();
        // The start-up check runs in the background, so its failure is certain to be logged only
        // after stopAll.
        assertTrue(log.toString().contains("Update check failed"), log.toString());
    }

    @Test
    void helpListsPrivilegedLinesToHoldersOnly() {
        // "edit <" matches only the start of the edit line, whose placeholders are not asserted
        // here.
        String[] privileged = {"new <ник>", "delete <ник>", "edit <", "show <ник>", "reload"};
        run("join Alice op", "join Bob");
        String bob = run("Bob: /passport");
        assertTrue(bob.contains("Bob: /passport ask <ник>"), bob);
        for (String line : privileged) assertFalse(bob.contains("/passport " + line), bob);
        // An unknown subcommand prints the same full help as help itself.
        for (String sub : new String[] {"help", "unknown"}) {
            String alice = run("Alice: /passport " + sub);
            for (String line : privileged) assertTrue(alice.contains("Alice: /passport " + line), alice);
        }
    }

    @Test
    void newStoresPassportShownAsBook() throws Exception {
        run("join Alice op", "join Bob");
        assertEquals("Alice: " + PREFIX + "Использование: /passport new <ник> <имя> <пол> <дата_рождения>\n",
                run("Alice: /passport new Bob Ivan male"));
        assertEquals("Alice: " + PREFIX + "Паспорт для Bob выдан.\n", run("Alice: /passport new Bob Ivan male 1.2.2000"));
        // Input is read day first, so 1.2.2000 is stored as ISO 2000-02-01.
        assertEquals("2000-02-01", query("SELECT birth_date FROM passports"));
        // Age is stored as whole years up to the day of issue, compared through Period just as the
        // row should hold it.
        assertEquals(String.valueOf(Period.between(LocalDate.of(2000, 2, 1), LocalDate.now()).getYears()),
                query("SELECT age FROM passports"));
        String book = run("Bob: /passport show");
        assertTrue(book.startsWith("Bob opens book \"Паспорт\" by InfPassport:\n"), book);
        for (String line : new String[] {"Имя: Ivan", "Дата рождения: 01.02.2000", "Пол: male",
                "Семейное положение: Не указано", "Кем: Alice"}) {
            // StandInPlayer indents every page line by two spaces; marital status defaults to "Не
            // указано" and the issuer is the op who ran new.
            assertTrue(book.contains("\n  " + line + "\n"), book);
        }
    }

    @Test
    void deleteRemovesPassport() {
        run("join Alice op", "Alice: /passport new Bob Ivan male 1.2.2000");
        // The console may delete; deleting the same name again reports not found, and a missing
        // name gives usage.
        assertEquals("console: " + PREFIX + "Паспорт Bob удалён.\n", run("console: /passport delete Bob"));
        assertEquals("console: " + PREFIX + "Паспорт не найден.\n", run("console: /passport delete Bob"));
        assertEquals("console: " + PREFIX + "Использование: /passport delete <ник>\n", run("console: /passport delete"));
    }

    @Test
    void editChangesOwnPassportOnlyForKnownFields() {
        run("join Alice op", "Alice: /passport new Alice Ivan male 1.2.2000");
        // Every word after the field name is joined back with spaces into the new value.
        assertEquals("Alice: Изменено: name = Ivan Petrov\n", run("Alice: /passport edit name Ivan Petrov"));
        String book = run("Alice: /passport show");
        assertTrue(book.contains("  Имя: Ivan Petrov\n"), book);
        run("Alice: /passport edit nickname Petr");
        // An unknown field changes nothing, so the whole book prints exactly as before.
        assertEquals(book, run("Alice: /passport show"));
    }

    @Test
    void showOpensOwnPassportFreelyAndOthersWithPermission() {
        run("join Alice op", "join Bob");
        assertEquals("Bob: " + PREFIX + "Паспорт не найден.\n", run("Bob: /passport show"));
        run("Alice: /passport new Bob Ivan male 1.2.2000");
        assertTrue(run("Bob: /passport show").startsWith("Bob opens book"));
        assertTrue(run("Alice: /passport show Bob").startsWith("Alice opens book"));
        // A name with no passport reports not found even though that player never joined.
        assertEquals("Alice: " + PREFIX + "Паспорт не найден.\n", run("Alice: /passport show Carol"));
    }

    @Test
    void askSendsButtonsToTarget() {
        run("join Alice", "join Bob");
        // The target receives the request and both buttons before the asker gets the confirmation.
        assertEquals("Alice: Игрок Bob просит показать паспорт.\n"
                + "Alice: [Разрешить] (runs /passport approve) [Отказать] (runs /passport deny)\n"
                + "Bob: " + PREFIX + "Запрос отправлен игроку Alice.\n", run("Bob: /passport ask Alice"));
    }

    @Test
    void approveOpensBookForAskerAndDenyRefuses() {
        run("join Alice", "join Bob", "join Admin op", "Admin: /passport new Alice Ivan male 1.2.2000", "Bob: /passport ask Alice");
        String approved = run("Alice: /passport approve");
        // Both players hear the approval first, and only then does the book open for the asker.
        assertTrue(approved.startsWith("Alice: " + PREFIX + "Показ паспорта разрешён.\nBob: " + PREFIX + "Показ паспорта разрешён.\n"
                + "Bob opens book"), approved);
        assertTrue(approved.contains("  Имя: Ivan\n"), approved);
        run("Bob: /passport ask Alice");
        assertEquals("Alice: " + PREFIX + "Показ паспорта отклонён.\nBob: " + PREFIX + "Показ паспорта отклонён.\n",
                run("Alice: /passport deny"));
        // After deny the request is gone, so a later approve finds nothing.
        assertEquals("Alice: " + PREFIX + "Нет активного запроса или он истёк.\n", run("Alice: /passport approve"));
    }

    @Test
    void reloadRereadsConfigAndReportsUpdateCheck() throws Exception {
        run("join Alice op");
        Path config = new File(plugins, "InfPassport/config.yml").toPath();
        String text = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        // The reply text is read from config.yml, so editing the file and reloading changes what
        // the command prints.
        Files.write(config, text.replace("Конфиг перезагружен.", "Готово.").getBytes(StandardCharsets.UTF_8));
        assertTrue(run("Alice: /passport reload").startsWith("Alice: " + PREFIX + "Готово.\n"));
        String out = stopAll();
        // Reload also starts an update check, whose failure reaches Alice only once background
        // tasks have finished.
        assertTrue(out.endsWith("Alice: " + PREFIX + "Не удалось проверить обновления (см. консоль).\n"), out);
    }

    @Test
    void updateCheckReportsNewerVersionWithLink() throws Exception {
        // The body's first line is the version and the second the download link.
        String out = checkUpdates(new String[][] {{"Newer", "1.10\nhttps://example.org/InfPassport.jar\n"}});
        assertTrue(out.contains("Newer: " + PREFIX + "Доступно обновление: 1.0 -> 1.10\n"
                + "Newer: " + PREFIX + "Ссылка: https://example.org/InfPassport.jar\n"), out);
        assertTrue(log.contains("[InfPassport] Update available: 1.0 -> 1.10 | Download: https://example.org/InfPassport.jar"),
                log.toString());
    }

    @Test
    void tabCompletionOffersNothing() {
        run("join Alice op", "join Bob");
        // An empty list rather than null: for null, StandInServer would fall back to listing the
        // online players, here [Alice, Bob].
        assertEquals("Alice tab: []\n", run("tab Alice /passport "));
    }

    // --- the rules behind the commands ---

    @Test
    void permissionsAndSenders() {
        run("join Bob");
        // Bob is not an op and so fails every permission check, including showing another player's
        // passport.
        for (String cmd : new String[] {"new Bob Ivan male 1.2.2000", "delete Bob", "edit name Ivan", "reload", "show Bob"}) {
            assertEquals("Bob: " + PREFIX + "У тебя нет прав на это.\n", run("Bob: /passport " + cmd), cmd);
        }
        // The console may delete and reload but is refused these, each of which needs a player.
        for (String cmd : new String[] {"new Bob Ivan male 1.2.2000", "edit name Ivan", "show", "ask Bob", "approve"}) {
            assertEquals("console: " + PREFIX + "Эту команду может выполнить только игрок.\n", run("console: /passport " + cmd), cmd);
        }
    }

    @Test
    void birthdates() {
        run("join Alice op");
        // An impossible calendar date, a year as early as 1899 and plain text all give the same
        // error.
        for (String date : new String[] {"31.02.2000", "1.1.1899", "abc"}) {
            assertEquals("Alice: " + PREFIX + "Неверная дата рождения. Формат: DD.MM.YYYY\n",
                    run("Alice: /passport new Bob Ivan male " + date), date);
        }
        DateTimeFormatter format = DateTimeFormatter.ofPattern("d.M.yyyy");
        LocalDate minAge = LocalDate.now().minusYears(14);
        assertEquals("Alice: " + PREFIX + "Слишком маленький возраст. Минимум: 14 лет.\n",
                run("Alice: /passport new Bob Ivan male " + minAge.plusDays(1).format(format)));
        assertEquals("Alice: " + PREFIX + "Паспорт для Bob выдан.\n", run("Alice: /passport new Bob Ivan male " + minAge.format(format)));
    }

    @Test
    void reissueOverwritesAndPassportSurvivesRestart() throws Exception {
        run("join Alice op", "Alice: /passport new Alice Ivan male 1.2.2000", "Alice: /passport new Alice Petr female 3.4.2001");
        // Issuing a second time for the same owner replaces the row instead of adding one.
        assertEquals("1", query("SELECT COUNT(*) FROM passports"));
        stopAll();
        // A new server on the same folder and buffer reads the database back; Alice rejoins
        // without op and still shows her own passport.
        server = new StandInServer(plugins, new PrintStream(bytes, true, "UTF-8"));
        String book = run("join Alice", "Alice: /passport show");
        assertTrue(book.contains("  Имя: Petr\n") && book.contains("  Дата рождения: 03.04.2001\n"), book);
    }

    @Test
    void askingRules() {
        run("join Alice", "join Bob", "join Carol");
        assertEquals("Bob: Нельзя запросить паспорт у самого себя.\n", run("Bob: /passport ask Bob"));
        assertEquals("Bob: Игрок не онлайн.\n", run("Bob: /passport ask Dave"));
        assertEquals("Bob: " + PREFIX + "Использование: /passport ask <ник>\n", run("Bob: /passport ask"));

        run("Bob: /passport ask Alice", "quit Bob");
        // The asker left, so approve reports that and drops the request, which is why the next
        // approve finds none.
        assertEquals("Alice: Запросивший игрок не онлайн.\n", run("Alice: /passport approve"));
        assertEquals("Alice: " + PREFIX + "Нет активного запроса или он истёк.\n", run("Alice: /passport approve"));

        run("Carol: /passport ask Alice");
        // Carol is told first, then Alice, when the target has no passport to show.
        assertEquals("Carol: " + PREFIX + "Паспорт не найден.\nAlice: " + PREFIX + "Паспорт не найден.\n", run("Alice: /passport approve"));

        run("join Bob", "join Admin op", "Admin: /passport new Alice Ivan male 1.2.2000", "Bob: /passport ask Alice", "Carol: /passport ask Alice");
        String approved = run("Alice: /passport approve");
        // Carol asked after Bob, and only her request is served, so Bob's name never appears in
        // the output.
        assertTrue(approved.contains("Carol opens book") && !approved.contains("Bob"), approved);
    }

    @Test
    void updateCheckRules() throws Exception {
        // "1.0.0" counts as equal to 1.0 and a leading byte order mark is ignored, while a 404 and
        // an empty first line both fail.
        String out = checkUpdates(new String[][] {{"Same", "1.0.0\n"}, {"Bom", "\uFEFF1.0\n"}, {"Missing", null},
                {"Empty", "\nhttps://example.org/InfPassport.jar\n"}});
        for (String name : new String[] {"Same", "Bom"}) {
            assertTrue(out.contains(name + ": " + PREFIX + "У тебя последняя версия: 1.0\n"), out);
        }
        for (String name : new String[] {"Missing", "Empty"}) {
            assertTrue(out.contains(name + ": " + PREFIX + "Не удалось проверить обновления (см. консоль).\n"), out);
        }
    }
}
