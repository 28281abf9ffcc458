/*
 * Servlet serving inspector data as JSONP-style callbacks. The "internals" parameter returns the
 * in-memory log as onLogout([...]), "internals.reset" recreates the log file and sends no body,
 * and otherwise "path" selects a DataExport by guid and returns its samples wrapped in
 * onStreamer(...).
 */
package com.data.stream;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Streamer extends HttpServlet {
	private static final long serialVersionUID = 1L;

    @SuppressWarnings("all")
	public void doGet(HttpServletRequest req, HttpServletResponse resp) {
        String uri = "";
        // The parameters are checked in this order, so "internals" wins over the other two.
        if(req.getParameter("internals") != null){
            printInspectorLog(resp);
            return;
        }else if(req.getParameter("internals.reset") != null){
            InspectorPlugin.getInstance().resetFile();
            return;
        }else if (req.getParameter("path") != null) {
            uri = req.getParameter("path");
        }

        // An unknown or missing path finds no entry and gets onStreamer([]).
        DataExport streamer = DataExport.model.get(uri);
		try {
			if(streamer != null) {
                JsonArray res = streamer.getData();
                StringBuilder sb = new StringBuilder();
				resp.getWriter().write(sb.append("onStreamer(").append(res.toString()).append(")").toString());
			}else {
                StringBuilder sb = new StringBuilder();
                resp.getWriter().write(sb.append("onStreamer(").append(new JsonArray()).append(")").toString());
            }
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Each stored line is already a JSON object ending in CRLF, so joining them with commas inside
     * brackets forms a JSON array.
     */
    private void printInspectorLog(HttpServletResponse resp) {

        StringBuilder sb = new StringBuilder();
        sb.append("onLogout(");
        sb.append("[");
        Iterator<String> iter = InspectorPlugin.inspectorLogOuts.iterator();
        while(iter.hasNext()) {
            String jsonString = iter.next();
            try {
                sb.append(jsonString);
                if(iter.hasNext()) sb.append(",\r\n");
                else sb.append("\r\n");
            }catch (Exception e){

            }
        }
        sb.append("]");
        sb.append(")");

        try {
            resp.getWriter().write(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
