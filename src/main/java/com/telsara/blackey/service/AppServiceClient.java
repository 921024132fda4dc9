/*
 * Forwards strings, file paths and file lists from callers to a server on localhost over TCP,
 * using a new connection for each request. The public send methods put the value in a Bundle
 * inside a Message and post it to a Handler on a dedicated HandlerThread. Socket work therefore
 * runs off the caller's thread, and requests are handled one at a time in posting order. For each
 * message the handler connects, writes the framed blocks for that message kind and closes the
 * connection again. The socket and both streams live inside the anonymous Handler and are used
 * only by its own methods.
 */
package com.telsara.blackey.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.telsara.blackey.connect.ConnectUtil;
import com.telsara.blackey.connect.socket.SocketConst;
import com.telsara.blackey.utils.LoggerUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public class AppServiceClient {

    /**
     * Created by initMsgThread during construction; every public send method posts to it.
     */
    Handler mHandler = null;
    HandlerThread mHandlerThread = null;
    Thread mSocketCheckThread = null;

    /**
     * Each what code selects, in handleMessage, the Bundle key to read and the framing to write.
     */
    private final int WHAT_VALUE_MESSAGE = 1;
    private final int WHAT_FILE_MESSAGE = 2;
    private final int WHAT_FILELIST_MESSAGE = 3;

    final String TAG = "BK_AppServiceClient";

    public AppServiceClient(){
        initMsgThread();
    }

    /**
     * The handler reads a fixed key per what code ("value" for 1, "file" for 2), so any other key
     * leaves it with a null string. An unknown what code sends nothing, but a connection is still
     * opened and closed.
     */
    public void sendMessage(String extraName, String strValue, int what){
        LoggerUtil.d(TAG,"sendMessage("+extraName+", "+strValue+")");
        Message msg = mHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putString(extraName, strValue);
        msg.setData(data);
        msg.what = what;
        // Returns at once; the send runs later on MsgHandlerThread, where errors are only logged
        // or printed and never reach the caller.
        mHandler.sendMessage(msg);
    }

    public void sendValueMessage(String strValue){
        sendMessage("value", strValue, WHAT_VALUE_MESSAGE);
    }
    public void sendFileMessage(String strFilePath){
        sendMessage("file", strFilePath, WHAT_FILE_MESSAGE);
    }

    /**
     * Same path as sendMessage but for a string list, which the handler reads under "file_list"
     * for what code 3.
     */
    public void sendArrayMessage(String extraName, ArrayList<String> array, int what){
        Message msg = mHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putStringArrayList(extraName, array);
        msg.setData(data);
        msg.what = what;
        mHandler.sendMessage(msg);
    }

    public void sendFileArrayMessage(ArrayList<String> fileArray){
        sendArrayMessage("file_list", fileArray, WHAT_FILELIST_MESSAGE);
    }

    //handle other app messages
    private void initMsgThread(){
        // The HandlerThread's Looper makes messages run one at a time in the order they were
        // posted.
        mHandlerThread = new HandlerThread("MsgHandlerThread");
        mHandlerThread.start();

        // Waits in one-second steps until the thread is alive; getLooper() below then blocks until
        // the looper exists.
        while (!mHandlerThread.isAlive()){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mHandler = new Handler(mHandlerThread.getLooper()) {
            private DataOutputStream outputStream;
            private DataInputStream inputStream;
            private Socket socket = null;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                int eventType = msg.what;

                // If connecting fails, outputStream stays null and each send method logs and
                // returns. closeConnect still runs afterwards in every case.
                ensureConnect();
                switch (eventType){
                    case WHAT_VALUE_MESSAGE:
                        sendMessage(bundle.getString("value"));
                        break;
                    case WHAT_FILE_MESSAGE:
                        sendFilePath(bundle.getString("file"));
                        break;
                    case WHAT_FILELIST_MESSAGE:
                        ArrayList<String> fileList = bundle.getStringArrayList("file_list");
                        for(String file : fileList){
                            LoggerUtil.d(TAG, "fileList: "+file);
                        }
                        sendFileList(fileList);
                        break;
                    default:
                        break;
                }
                closeConnect();
            }

            /*
            * Every block is sent as:
            * "length" field (4 bytes), payload length + 2
            * "length" field (4 bytes) dup for Java framework
            * "cmd channel" field (2 bytes)
            * payload
            *
            * File paths and file lists are sent as a start block,
            * one block per item and an end block.
            */
            private void sendMessage(String strMsg){
                // getBytes uses the platform default charset, so the length fields count bytes,
                // not characters.
                sendMessage(strMsg.getBytes());
            }

            // Nulls each stream and the socket after closing them, so the next ensureConnect
            // builds a fresh connection; close errors are only printed.
            private synchronized void closeConnect(){
                if (null != outputStream) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    outputStream = null;
                }

                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    inputStream = null;
                }

                if (null != socket) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    socket = null;
                }
            }
            // An existing socket is reused only while it is non-null and connected. Because
            // closeConnect runs after every message, each message normally opens a new one. On a
            // connect failure it returns with socket null.
            private synchronized void ensureConnect(){
                if (null != socket) {
                    LoggerUtil.d(TAG, "Socket connected: "+socket.isConnected());
                    if(socket.isConnected())
                        return;
                }

                LoggerUtil.d(TAG, "ensureConnect");

                if (null != outputStream) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    outputStream = null;
                }

                if (null != socket) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    socket = null;
                }

                try {
                    // Port comes from SocketConst entry 4.
                    socket = new Socket("localhost", SocketConst.getPort(4));
                }catch (Exception e){
                    LoggerUtil.d(TAG, "Cannot connect to Blackey Server");
                    socket = null;
                    return;
                }
                try {
                    outputStream = new DataOutputStream(socket.getOutputStream());
                    inputStream = new DataInputStream(socket.getInputStream());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Header is 10 bytes: length at offsets 0 and 4, channel MSG_APP at 8. The length
            // counts the payload plus the 2-byte channel, so a 5-byte payload gives 7 in both
            // fields. Write errors are only printed.
            private void sendMessage(byte[] msgByteArr){
                if(null == outputStream){
                    LoggerUtil.d(TAG,"mOutputStream NULL, cannot send data");
                    return;
                }
                byte magicInt[] = new byte[10];
                ConnectUtil.fillInFourBytes(magicInt, msgByteArr.length + 2, 0);
                ConnectUtil.fillInFourBytes(magicInt, msgByteArr.length + 2, 4);
                ConnectUtil.fillInTwoBytes(magicInt, AppService.MSG_APP, 8);


                try {
                    LoggerUtil.d(TAG,  "send 8 bytes for length: "+msgByteArr.length);
                    outputStream.write(magicInt);
                    LoggerUtil.d(TAG,  "send data +++");
                    outputStream.write(msgByteArr);
                    outputStream.flush();
                    LoggerUtil.d(TAG,  "send data ---");
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Writes three blocks. First a clear block whose payload is the int 1, then a data
            // block holding the path bytes, then an end block also carrying the int 1.
            private void sendFilePath(String filePath){
                if(null == outputStream){
                    LoggerUtil.d(TAG,"mOutputStream NULL, cannot send filePath");
                    return;
                }
                try {
                    byte magicInt[] = new byte[10];
                    // 6 is the 4-byte int payload plus the 2-byte channel.
                    ConnectUtil.fillInFourBytes(magicInt, 6, 0);
                    ConnectUtil.fillInFourBytes(magicInt, 6, 4);
                    ConnectUtil.fillInTwoBytes(magicInt, AppService.MSG_SEND_FILE_CLEAR, 8);

                    outputStream.write(magicInt);
                    outputStream.write(ConnectUtil.intToByteArray(1));

                    byte magicFilePath[] = new byte[10];
                    ConnectUtil.fillInFourBytes(magicFilePath, filePath.getBytes().length + 2, 0);
                    ConnectUtil.fillInFourBytes(magicFilePath, filePath.getBytes().length + 2, 4);
                    ConnectUtil.fillInTwoBytes(magicFilePath, AppService.MSG_SEND_FILE_DATA, 8);

                    LoggerUtil.d(TAG,  "send 8 bytes for length: "+filePath.getBytes().length);
                    outputStream.write(magicFilePath);
                    LoggerUtil.d(TAG,  "send data +++");
                    outputStream.write(filePath.getBytes());
                    LoggerUtil.d(TAG,  "send data ---");

                    byte magicEnd[] = new byte[10];
                    ConnectUtil.fillInFourBytes(magicEnd, 6, 0);
                    ConnectUtil.fillInFourBytes(magicEnd, 6, 4);
                    // Any path starting with "http", including "https", gets MSG_SEND_WEBSITE_DATA
                    // as its end channel; all others get MSG_SEND_FILE_START.
                    if(filePath.startsWith("http"))
                        ConnectUtil.fillInTwoBytes(magicEnd, AppService.MSG_SEND_WEBSITE_DATA, 8);
                    else
                        ConnectUtil.fillInTwoBytes(magicEnd, AppService.MSG_SEND_FILE_START, 8);
                    LoggerUtil.d(TAG,  "send 8 bytes for length");
                    outputStream.write(magicEnd);
                    outputStream.write(ConnectUtil.intToByteArray(1));

                    // One flush after all blocks, so the whole sequence is pushed out together.
                    outputStream.flush();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            // Same framing as sendFilePath, but it writes one data block per path and always uses
            // MSG_SEND_FILE_START for the end block. An empty list sends only the clear and end
            // blocks, with a count of 0.
            private void sendFileList(ArrayList<String> listFilePath){
                if(null == outputStream){
                    LoggerUtil.d(TAG,"mOutputStream NULL, cannot send fileList");
                    return;
                }
                try {
                    byte[] magicInt = new byte[10];
                    ConnectUtil.fillInFourBytes(magicInt, 6, 0);
                    ConnectUtil.fillInFourBytes(magicInt, 6, 4);
                    ConnectUtil.fillInTwoBytes(magicInt, AppService.MSG_SEND_FILE_CLEAR, 8);

                    outputStream.write(magicInt);
                    outputStream.write(ConnectUtil.intToByteArray(1));
                    for(String filePath:listFilePath){
                        byte magicFilePath[] = new byte[10];
                        ConnectUtil.fillInFourBytes(magicFilePath, filePath.getBytes().length + 2, 0);
                        ConnectUtil.fillInFourBytes(magicFilePath, filePath.getBytes().length + 2, 4);
                        ConnectUtil.fillInTwoBytes(magicFilePath, AppService.MSG_SEND_FILE_DATA, 8);
                        outputStream.write(magicFilePath);
                        outputStream.write(filePath.getBytes());
                    }

                    byte magicEnd[] = new byte[10];
                    ConnectUtil.fillInFourBytes(magicEnd, 6, 0);
                    ConnectUtil.fillInFourBytes(magicEnd, 6, 4);
                    ConnectUtil.fillInTwoBytes(magicEnd, AppService.MSG_SEND_FILE_START, 8);
                    LoggerUtil.d(TAG,  "send 8 bytes for length");
                    outputStream.write(magicEnd);
                    // The count equals the number of data blocks written above; for example three
                    // paths give 3.
                    outputStream.write(ConnectUtil.intToByteArray(listFilePath.size()));

                    outputStream.flush();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
    }
}
