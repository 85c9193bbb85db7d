/*
 * Compresses one picture under /home/ps/img/photos/ in response to /compresstest. The folder comes
 * from the path parameter and the file from the filename parameter. isInsideBase checks both the
 * source path and the output path with the compress_ prefix before ByteOperation.compressPic runs.
 * The string it returns is sent back together with the file name and folder. Without both
 * parameters the reply is "000" with usage text.
 */
package Incentives;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ps.util.ByteOperation;
import ps.util.ServletUtility;

/**
 * Servlet implementation class CompressTest
 */
@WebServlet("/compresstest")
public class CompressTest extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public CompressTest() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (request.getParameter("filename") != null && request.getParameter("path") != null) {
			String path = request.getParameter("path");
			String filename = request.getParameter("filename");

			String inputPath = "/home/ps/img/photos/" + path + "/";
			// Both paths are checked because the output name differs from the input; a path such
			// as "../x" resolves outside the base and is answered with "001".
			if (!isInsideBase("/home/ps/img/photos/", inputPath + filename)
					|| !isInsideBase("/home/ps/img/photos/", inputPath + "compress_" + filename)) {
				ServletUtility.sendResponseMsg(response, "001", "文件目录或文件名无效", null, null);
				return;
			}
			// The output lands beside the input: path "a" with filename "b.jpg" gives
			// /home/ps/img/photos/a/compress_b.jpg.
			String compress_quantity_result = ByteOperation.compressPic(inputPath + filename, inputPath + "compress_" + filename);
			ServletUtility.sendResponseMsg(response, "000", compress_quantity_result+"文件名："+filename+"/路径："+inputPath, null, null);
		} else {
			ServletUtility.sendResponseMsg(response, "000", "没有指定文件目录或无文件名，输入目录/home/ps/img/photos/下的一个文件夹及文件名", null, null);
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Both paths are resolved with getCanonicalPath, which removes "." and ".." segments and
	 * follows symbolic links, and then compared as a prefix. Appending the separator stops a
	 * sibling such as /home/ps/img/photosX from matching, and it also makes the base folder itself
	 * fail. An IOException from resolving a path propagates out of doGet.
	 */
	private static boolean isInsideBase(String base, String target) throws IOException {
		String basePath = new File(base).getCanonicalPath() + File.separator;
		return new File(target).getCanonicalPath().startsWith(basePath);
	}

}
