/*
 * Stand-in for the 3DSpace kernel's MQL command. It runs only the MQL that this project issues, on
 * pages and flat tables kept as plain files in the folder that the system property matrix.kernel.dir
 * names (default src/main/kernel): page P is the file P.page; flat table T is the file T.table, one
 * row a line, the row's id and then column=value cells, separated by tabs.
 *
 *   print page P select content dump
 *   query flattablerow T where W [orderby column[C]] select column[C] dump [SEP]
 *   add flattablerow T column[C] value [column[C] value ...]
 *   delete flattablerow T ROWID
 *
 * W is terms column[C] == 'value' or column[C] < number joined by &&; numbers compare as numbers.
 */
package matrix.db;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

public class MQLCommand {

	private static final Pattern COLUMN = Pattern.compile("column\\[(\\w+)\\]");
	private static final Pattern TERM = Pattern.compile("column\\[(\\w+)\\]\\s*(==|<)\\s*(.*)");

	/**
	 * Runs the command, each word $n bound to args[n - 1], and returns its output.
	 */
	public String executeCommand(Context context, String command, String... args) throws MatrixException {
		synchronized (MQLCommand.class) {
			try {
				List<String> words = new ArrayList<>();
				for (String word : command.trim().split("\\s+")) {
					words.add(word.matches("\\$\\d+") ? args[Integer.parseInt(word.substring(1)) - 1] : word);
				}
				Path folder = Paths.get(System.getProperty("matrix.kernel.dir", "src/main/kernel"));
				String form = words.get(0) + " " + words.get(1);
				if (form.equals("print page") && words.subList(3, words.size()).equals(Arrays.asList("select", "content", "dump"))) {
					return new String(Files.readAllBytes(folder.resolve(words.get(2) + ".page")), UTF_8);
				}
				Path table = folder.resolve(words.get(2) + ".table");
				if (form.equals("query flattablerow") && words.get(3).equals("where")) {
					return query(table, words);
				}
				if (form.equals("add flattablerow")) {
					return add(table, words);
				}
				if (form.equals("delete flattablerow") && words.size() == 4) {
					return delete(table, words.get(3));
				}
			} catch (IOException | RuntimeException e) {
				throw new MatrixException("Error in MQL command '" + command + "' : " + e);
			}
		}
		throw new MatrixException("Unknown MQL command : " + command);
	}

	private static String query(Path table, List<String> words) throws IOException {
		int at = 5;
		String orderBy = null;
		if (words.get(at).equals("orderby")) {
			orderBy = column(words.get(at + 1));
			at += 2;
		}
		if (!words.get(at).equals("select") || !words.get(at + 2).equals("dump") || words.size() > at + 4) {
			throw new IllegalArgumentException("unknown query form");
		}
		String select = column(words.get(at + 1));
		String separator = words.size() == at + 4 ? words.get(at + 3) : ",";
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> row : read(table)) {
			if (matches(row, words.get(4))) {
				rows.add(row);
			}
		}
		if (orderBy != null) {
			String sortColumn = orderBy;
			rows.sort((a, b) -> compare(a.getOrDefault(sortColumn, ""), b.getOrDefault(sortColumn, "")));
		}
		StringJoiner output = new StringJoiner("\n");
		for (Map<String, String> row : rows) {
			output.add(row.get("id") + separator + row.getOrDefault(select, ""));
		}
		return output.toString();
	}

	private static boolean matches(Map<String, String> row, String where) {
		for (String term : where.split("&&")) {
			Matcher matcher = TERM.matcher(term.trim());
			if (!matcher.matches()) {
				throw new IllegalArgumentException("unknown where term : " + term);
			}
			String value = matcher.group(3).trim();
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
			int order = compare(row.getOrDefault(matcher.group(1), ""), value);
			if (matcher.group(2).equals("==") ? order != 0 : order >= 0) {
				return false;
			}
		}
		return true;
	}

	private static String add(Path table, List<String> words) throws IOException {
		StringBuilder line = new StringBuilder(UUID.randomUUID().toString());
		for (int i = 3; i < words.size(); i += 2) {
			line.append('\t').append(column(words.get(i))).append('=').append(words.get(i + 1));
		}
		Files.write(table, Collections.singletonList(line), UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return "";
	}

	private static String delete(Path table, String rowId) throws IOException {
		List<String> kept = new ArrayList<>();
		for (String line : Files.readAllLines(table, UTF_8)) {
			if (!line.startsWith(rowId + "\t")) {
				kept.add(line);
			}
		}
		Files.write(table, kept, UTF_8);
		return "";
	}

	private static List<Map<String, String>> read(Path table) throws IOException {
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : Files.exists(table) ? Files.readAllLines(table, UTF_8) : Collections.<String>emptyList()) {
			if (line.isEmpty()) {
				continue;
			}
			String[] cells = line.split("\t");
			Map<String, String> row = new HashMap<>();
			row.put("id", cells[0]);
			for (int i = 1; i < cells.length; i++) {
				int equals = cells[i].indexOf('=');
				row.put(cells[i].substring(0, equals), cells[i].substring(equals + 1));
			}
			rows.add(row);
		}
		return rows;
	}

	private static String column(String word) {
		Matcher matcher = COLUMN.matcher(word);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("not a column : " + word);
		}
		return matcher.group(1);
	}

	private static int compare(String a, String b) {
		try {
			return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}
}
