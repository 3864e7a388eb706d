/*
 * Turns player input into stored passports and shows them as written books. validateBirthdate
 * parses a day.month.year string and checks the configured minimum age. Its ISO result is what
 * createPassport expects, and createPassport builds a Passport with issuer and issue time and
 * upserts it through PassportDatabase. editField maps command-style field names to database
 * columns, while buildPassportBook and openPassport render a stored passport onto a single book
 * page.
 */
package com.fenveza.InfPassport.service;

import com.fenveza.InfPassport.db.PassportDatabase;
import com.fenveza.InfPassport.model.Passport;

import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class PassportService {

    private final JavaPlugin plugin;
    private final PassportDatabase db;

    public PassportService(JavaPlugin plugin, PassportDatabase db) {
        this.plugin = plugin;
        this.db = db;
    }

    public Optional<Passport> getPassport(UUID ownerUuid) {
        return db.getPassportByOwnerUuid(ownerUuid.toString());
    }

    /**
     * Returns a BirthdateCheck instead of throwing. On failure ok is false and errorKey holds a
     * message config key, with minAge filled only for the too-young case. birthIso and ageYears
     * are set only on success.
     */
    public BirthdateCheck validateBirthdate(String birthDateStr) {
        BirthdateCheck res = new BirthdateCheck();
        res.ok = false;

        LocalDate birth = parseBirthdate(birthDateStr);
        if (birth == null) {
            res.errorKey = "messages.birthdate-invalid";
            return res;
        }

        int minAge = plugin.getConfig().getInt("rules.min-age", 14);
        // Age counts whole years, so a birth date one day short of the 14th anniversary yields 13
        // and fails the default minimum of 14.
        int age = calculateAgeYears(birth, LocalDate.now());
        if (age < minAge) {
            res.errorKey = "messages.birthdate-too-young";
            res.minAge = minAge;
            return res;
        }

        res.ok = true;
        res.birthIso = birth.toString();   // YYYY-MM-DD
        res.ageYears = age;
        return res;
    }

    public void createPassport(Player issuer, OfflinePlayer target, String realName, String gender, String birthIso) {
        // Expects the YYYY-MM-DD form that validateBirthdate produces; any other form makes
        // LocalDate.parse throw out of this method.
        LocalDate birth = LocalDate.parse(birthIso);
        // The age is fixed at issue time and stored as text.
        int ageYears = calculateAgeYears(birth, LocalDate.now());

        Passport passport = new Passport(
                target.getUniqueId().toString(),
                target.getName() == null ? "Unknown" : target.getName(),
                realName,
                birthIso,
                String.valueOf(ageYears),
                gender,
                plugin.getConfig().getString("defaults.marital", "Не указано"),
                System.currentTimeMillis(),
                issuer.getUniqueId().toString(),
                issuer.getName()
        );
        // Because this is an upsert, issuing again for the same target replaces the existing
        // passport instead of failing.
        db.upsertPassport(passport);
    }

    public boolean deletePassport(UUID ownerUuid) {
        return db.deletePassport(ownerUuid.toString());
    }

    public void editField(UUID ownerUuid, String field, String value) {
        // Lower-casing with the ROOT locale keeps matching locale-independent, so "Birth" and
        // "BIRTHDATE" both map to birth_date.
        String f = field.toLowerCase(Locale.ROOT);
        String dbField = null;

        if (f.equals("gender")) dbField = "gender";
        else if (f.equals("marital")) dbField = "marital_status";
        else if (f.equals("name")) dbField = "real_name";
        else if (f.equals("birthdate") || f.equals("birth")) dbField = "birth_date";

        // Unknown names are ignored silently, and "age" has no mapping here, so this method cannot
        // change the age column.
        if (dbField == null) return;

        db.updateField(ownerUuid.toString(), dbField, value);
    }

    public ItemStack buildPassportBook(Passport p) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK, 1);
        BookMeta meta = (BookMeta) book.getItemMeta();

        String title = plugin.getConfig().getString("book.title", "Паспорт");
        String author = plugin.getConfig().getString("book.author", "InfPassport");

        meta.setTitle(title);
        meta.setAuthor(author);

        // Formatted in the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String issuedAt = sdf.format(new Date(p.getIssuedAtEpochMillis()));

        String header = "&8&lᴘᴀꜱꜱᴘᴏʀᴛ&r";
        String birthPretty = toPrettyBirthdate(p.getBirthDate());

        List<String> page1 = new ArrayList<String>();
        page1.add(color(header));
        page1.add(color("&7----------------"));
        page1.add(color("&8Имя: &7" + p.getRealName()));
        page1.add(color("&8Дата рождения: &7" + birthPretty));
        page1.add(color("&8Пол: &7" + p.getGender()));
        page1.add(color("&8Семейное положение: &7" + p.getMaritalStatus()));
        page1.add("");
        page1.add(color("&8Выдан: &7" + issuedAt));
        page1.add(color("&8Кем: &7" + p.getIssuedByName()));

        // All lines are joined with newlines into one page string, so the book always has exactly
        // one page.
        meta.setPages(new String[] { String.join("\n", page1) });
        book.setItemMeta(meta);
        return book;
    }

    public void openPassport(Player viewer, Passport passport) {
        ItemStack book = buildPassportBook(passport);
        viewer.openBook(book);
    }

    private int calculateAgeYears(LocalDate birth, LocalDate now) {
        // Period.between counts full years elapsed, and a birth date after now would give a
        // negative value.
        return Period.between(birth, now).getYears();
    }

    private LocalDate parseBirthdate(String s) {
        if (s == null) return null;
        // Parts are split on dots in day, month, year order and only the ends are trimmed.
        // One-digit parts such as "5.3." are accepted because each part goes through parseInt.
        String[] parts = s.trim().split("\\.");
        if (parts.length != 3) return null;

        try {
            int dd = Integer.parseInt(parts[0]);
            int mm = Integer.parseInt(parts[1]);
            int yyyy = Integer.parseInt(parts[2]);

            // These ranges reject out-of-bounds numbers early, including years outside 1900 to
            // 2100. An impossible day such as 31.02 passes them, and LocalDate.of then throws
            // DateTimeException, which gives null.
            if (dd < 1 || dd > 31) return null;
            if (mm < 1 || mm > 12) return null;
            if (yyyy < 1900 || yyyy > 2100) return null;

            return LocalDate.of(yyyy, mm, dd);
        } catch (NumberFormatException e) {
            return null;
        } catch (DateTimeException e) {
            return null;
        }
    }

    /**
     * Turns stored ISO text back into dd.mm.yyyy. A value that is not ISO, such as the default
     * text the database migration writes, is shown unchanged.
     */
    private String toPrettyBirthdate(String iso) {
        try {
            LocalDate d = LocalDate.parse(iso);
            int dd = d.getDayOfMonth();
            int mm = d.getMonthValue();
            int yyyy = d.getYear();
            return two(dd) + "." + two(mm) + "." + yyyy;
        } catch (Exception e) {
            return iso;
        }
    }

    private String two(int n) {
        // Pads to two digits: 7 becomes "07" and 12 stays "12".
        return (n < 10 ? "0" : "") + n;
    }

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Mutable result holder, and only the fields for the outcome reached are meaningful.
     */
    public static class BirthdateCheck {
        public boolean ok;
        public String errorKey;
        public String birthIso;
        public int ageYears;
        public int minAge;
    }
}
