package net.brivofen.ultimatebankingsystem.api;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Stand-in for UBS: the banks live in config/ubs-accounts.properties, read each time they are
 * asked for, so an edit shows at the next read. bank_status=... is the bank status; each other key
 * is a player UUID whose value lists accounts as "bank name|account type|balance", separated by
 * ";", the first being the primary account. Without the file UBS is absent.
 */
public final class UltimateBankingApiProvider implements UltimateBankingApi {
    private static final UltimateBankingApiProvider INSTANCE = new UltimateBankingApiProvider();

    private UltimateBankingApiProvider() {
    }

    public static UltimateBankingApi get() {
        return INSTANCE;
    }

    static Path accountsFile() {
        return FMLPaths.CONFIGDIR.get().resolve("ubs-accounts.properties");
    }

    @Override
    public boolean isServerAvailable() {
        return Files.isRegularFile(accountsFile());
    }

    @Override
    public String resolvePlaceholder(UUID playerId, String token) {
        Properties bank = read();
        List<String[]> accounts = accounts(bank, playerId);
        BigDecimal total = BigDecimal.ZERO;
        for (String[] account : accounts) {
            total = total.add(new BigDecimal(account[2].trim()));
        }
        String[] primary = accounts.isEmpty() ? null : accounts.get(0);
        String value = switch (token) {
            case "%ubs_bank_status%" -> bank.getProperty("bank_status");
            case "%ubs_player_account_count%" -> Integer.toString(accounts.size());
            case "%ubs_player_total_balance%" -> money(total);
            case "%ubs_player_primary_balance%" -> primary == null ? null : money(new BigDecimal(primary[2].trim()));
            case "%ubs_player_primary_account_type%" -> primary == null ? null : primary[1].trim();
            case "%ubs_player_primary_bank_name%" -> primary == null ? null : primary[0].trim();
            default -> null;
        };
        // What UBS cannot resolve comes back as the token itself.
        return value == null ? token : value;
    }

    /** The player's primary balance as UBS prints it, such as "$1,234,567.89", or "" without one. */
    public static String primaryBalance(UUID playerId) {
        String token = "%ubs_player_primary_balance%";
        String balance = INSTANCE.resolvePlaceholder(playerId, token);
        return balance.equals(token) ? "" : balance;
    }

    private static Properties read() {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(accountsFile(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException absent) {
            // No file, no banks.
        }
        return properties;
    }

    private static List<String[]> accounts(Properties bank, UUID playerId) {
        List<String[]> accounts = new ArrayList<>();
        String listed = playerId == null ? null : bank.getProperty(playerId.toString());
        if (listed != null) {
            for (String account : listed.split(";")) {
                String[] fields = account.split("\\|");
                if (fields.length == 3) {
                    accounts.add(fields);
                }
            }
        }
        return accounts;
    }

    private static String money(BigDecimal amount) {
        return new DecimalFormat("$#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }
}
