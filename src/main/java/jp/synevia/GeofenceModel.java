/*
 * Holds one geofence's request id and whether the device is inside (ENTER) or outside (EXIT) it,
 * and turns the whole object into a Base64 string through Java serialization and back, so it can
 * be stored as text.
 */
package jp.synevia;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GeofenceModel implements Serializable
{
    /**
     * Stored strings only deserialize while this value matches; changing it makes deserialize
     * throw for every string saved before the change.
     */
    private static final long serialVersionUID = 1;

    private String requestId;
    private State  state;

    /**
     * コンストラクタ - ジオフェンスの情報を渡して生成する
     *
     * @param requestId
     * @param state
     */
    public GeofenceModel(String requestId, State state)
    {
        this.requestId = requestId;
        this.state = state;
    }

    /**
     * コンストラクタ - ステータスはExitとして生成する
     *
     * @param requestId
     */
    public GeofenceModel(String requestId)
    {
        this.requestId = requestId;
        // A geofence created from its id alone starts as outside until an enter transition is
        // reported for it.
        this.state = State.EXIT;
    }

    /**
     * Base64文字列を渡すと、GeofencingModelをデシリアライズして取得する
     *
     * @param base64Str
     *
     * @return GeofencingModel
     */
    public static GeofenceModel deserialize(String base64Str)
            throws IOException, ClassNotFoundException
    {
        // Uses the same DEFAULT flag as serialize; the cast throws ClassCastException if the
        // stream holds some other type.
        byte[] data = Base64.decode(base64Str, Base64.DEFAULT);
        ObjectInputStream objIn = new ObjectInputStream(new ByteArrayInputStream(data));
        GeofenceModel geofenceModel = (GeofenceModel)objIn.readObject();
        objIn.close();

        return geofenceModel;
    }

    /**
     * GeofencingModelをシリアライズして、Base64文字列にして取得する
     *
     * @return Base64文字列
     */
    public String serialize() throws IOException
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
        objOut.writeObject(this);
        // Closing flushes the object stream into byteOut, so the byte array is read only after
        // this.
        objOut.close();

        return Base64.encodeToString(byteOut.toByteArray(), Base64.DEFAULT);
    }


    public String getRequestId()
    {
        return requestId;
    }

    public State getState()
    {
        return state;
    }
    

    public void setState(State state)
    {
        this.state = state;
    }
    

    public enum State
    {
        ENTER, EXIT
    }
}
