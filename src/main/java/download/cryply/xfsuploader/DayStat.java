/*
 * Holds one day's statistics row as strings, all filled by the constructor and read through public
 * fields.
 */
package download.cryply.xfsuploader;

public class DayStat {
	public String date;
	public String downloads;
	public String profit_dl;
	public String sales;
	public String profit_sales;
	public String refs;
	public String total;

	public DayStat(String date, String downloads, String profit_dl,
			String sales, String profit_sales, String profit_refs,
			String profit_total) {
		this.date = date;
		this.downloads = downloads;
		this.profit_dl = profit_dl;
		this.sales = sales;
		this.profit_sales = profit_sales;
		// The profit_refs and profit_total arguments are stored in refs and total.
		this.refs = profit_refs;
		this.total = profit_total;
	}
}
