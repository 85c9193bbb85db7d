// Exits 0 once a client call reaches the HBase at the default settings (ZooKeeper on localhost:2181);
// services.sh runs it (java -cp <hbase classpath> hbase/Ping.java) to wait until HBase answers.
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;

public class Ping {
	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		conf.setInt("hbase.client.retries.number", 1);
		try (Connection connection = ConnectionFactory.createConnection(conf); Admin admin = connection.getAdmin()) {
			admin.listTableNames();
		}
	}
}
