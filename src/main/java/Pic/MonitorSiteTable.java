/*
 * Writes one PM2.5 reading per HBase row in the table monitorsite, with every field stored as text
 * in the info family. The row key combines the city, the site id and the epoch milliseconds.
 */
package Pic;

import java.util.Date;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

import ps.util.HBaseUtility;

/**
 * 监测点表：每条PM2.5读数一行，行键为 城市_监测点编号_时间戳
 */
public class MonitorSiteTable {
	private Table table;

	public MonitorSiteTable() {
		table = HBaseUtility.getTable("monitorsite", "info");
	}

	public boolean set(String city, int siteID, Date timestamp, int fpm, int cpm, int aqi) {
		// For example, city c, site 7 at 1000 ms gives the key "c_7_1000". A second reading for
		// the same site and millisecond overwrites the first.
		Put put = new Put(Bytes.toBytes(city + "_" + siteID + "_" + timestamp.getTime()));
		HBaseUtility.addColumn(put, "city", city);
		HBaseUtility.addColumn(put, "siteID", siteID);
		// Stored as epoch milliseconds rather than as formatted text.
		HBaseUtility.addColumn(put, "timestamp", timestamp.getTime());
		HBaseUtility.addColumn(put, "fpm", fpm);
		HBaseUtility.addColumn(put, "cpm", cpm);
		HBaseUtility.addColumn(put, "aqi", aqi);
		return HBaseUtility.put(table, put);
	}
}
