/*
 * Opens one HBase Connection on first use and shares it among every table class. The first time a
 * table name is requested, getTable creates the table with the given families if it is missing.
 * Write helpers turn any value into its String.valueOf text in the info family, and read helpers
 * turn it back, parsing numbers as double with 0 for a missing column. Failures are handled in two
 * ways: put returns false, while get and scan throw UncheckedIOException. Because the same text
 * encoding is used for values and for equalFilter, a value is matched only when it is written with
 * the same Java type.
 */
package ps.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

/**
 * 所有数据表共用一个HBase连接，表不存在时先建表；字段都以文本存在列族info中
 */
public class HBaseUtility {
	private static Logger logger = Logger.getLogger(HBaseUtility.class);
	private static final byte[] INFO = Bytes.toBytes("info");
	/**
	 * Created lazily inside the synchronized getTable, and never closed here.
	 */
	private static Connection connection;
	/**
	 * Names already checked in this JVM, which saves an Admin round trip on later calls. It is
	 * only touched inside the synchronized getTable.
	 */
	private static Set<String> createdTables = new HashSet<String>();

	public static synchronized Table getTable(String name, String... families) {
		try {
			if (connection == null) {
				connection = ConnectionFactory.createConnection(HBaseConfiguration.create());
			}
			TableName tableName = TableName.valueOf(name);
			// Families are only used when a table is created, so an existing table is never
			// changed to match them.
			if (!createdTables.contains(name)) {
				try (Admin admin = connection.getAdmin()) {
					if (!admin.tableExists(tableName)) {
						TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(tableName);
						for (String family : families) {
							builder.setColumnFamily(ColumnFamilyDescriptorBuilder.of(family));
						}
						admin.createTable(builder.build());
					}
				}
				createdTables.add(name);
			}
			return connection.getTable(tableName);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void addColumn(Put put, String column, Object value) {
		// For example, 12.5 is stored as "12.5" and int 3 as "3".
		put.addColumn(INFO, Bytes.toBytes(column), Bytes.toBytes(String.valueOf(value)));
	}

	public static String getColumn(Result result, String column) {
		byte[] value = result.getValue(INFO, Bytes.toBytes(column));
		return value == null ? null : Bytes.toString(value);
	}

	public static double getNumber(Result result, String column) {
		String value = getColumn(result, column);
		// Both "3" and "3.0" parse to 3.0, but non-numeric text throws NumberFormatException.
		return value == null ? 0 : Double.parseDouble(value);
	}

	/** 只留下某列等于value的行 */
	public static SingleColumnValueFilter equalFilter(String column, Object value) {
		// The comparison is byte-wise on text, so int 3 ("3") matches a stored "3", but double 3.0
		// ("3.0") does not.
		SingleColumnValueFilter filter = new SingleColumnValueFilter(INFO, Bytes.toBytes(column), CompareOperator.EQUAL,
				Bytes.toBytes(String.valueOf(value)));
		// Without this, rows lacking the column would pass the filter.
		filter.setFilterIfMissing(true);
		return filter;
	}

	/** 写入一行，失败时记日志并返回false */
	public static boolean put(Table table, Put put) {
		try {
			table.put(put);
			return true;
		} catch (IOException e) {
			// The exception is only logged, so callers learn of the failure solely from the false
			// return value.
			logger.warn("写入" + table.getName() + "失败：" + e);
			return false;
		}
	}

	public static Result get(Table table, Get get) {
		try {
			return table.get(get);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static List<Result> scan(Table table, Scan scan) {
		List<Result> results = new ArrayList<Result>();
		// Every row is read into memory, and the try-with-resources closes the scanner even when
		// iteration fails.
		try (ResultScanner scanner = table.getScanner(scan)) {
			for (Result result : scanner) {
				results.add(result);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return results;
	}
}
