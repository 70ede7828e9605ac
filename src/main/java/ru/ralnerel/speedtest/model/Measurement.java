package ru.ralnerel.speedtest.model;

import android.database.Cursor;

import java.util.Date;

/**
 * Структура для хранения результатов тестирования скорости интернета
 * 
 */
public class Measurement
{
    // - состояние объекта, который производит подсчет скорости
    /**
     * Состояние по умолчанию
     */
    public static final int STATUS_EMPTY = 0;
    
    /**
     * Подключение к серверу
     */
    public static final int STATUS_CONNECTING = 1;
    
    /**
     * В процессе скачивания данных. Измерение download скорости.
     */
    public static final int STATUS_DOWNLOADING = 2;
    
    /**
     * В процессе отдачи данных. Измерение upload скорости
     */
    public static final int STATUS_UPLOADING = 3;

    /**
     * Отсоединение от сервера. Вычисление итоговой скорости
     */
    public static final int STATUS_CLOSING = 4;

    /**
     * Тест завершен
     */
    public static final int STATUS_COMPLETED = 5;

    /**
     * Тест завершен с ошибкой. В связи с чем итоговые скорости не верны
     */
    public static final int STATUS_ERROR = -1;
    
    // - Тип коннекта, который используется для подключения к интернету. это достаточно грубое разделение
    /**
     * Тип подключения не известен, либо таковое отсутствует
     */
    public static final int CONNECTION_UNKNOWN = 0;
    
    /**
     * Подключение через wifi
     */
    public static final int CONNECTION_WIFI = 1;
    
    /**
     * Подключение к мобильной сети
     */
    public static final int CONNECTION_MOBILE = 2;
    
    private int id = 0;
    
    /**
     * Координаты в формате WGS84(GPS)
     */
    private double longitude = 0;
    private double latitude = 0;
    
    /**
     * Текстовое описание местоположения пользователя. 
     * Помогает пользователю идентифицировать место измерения
     */
    private String location = "";
    
    /**
     * Время фиксации местоположения GPS
     */
    private Date fixTime = new Date();
    
    /**
     * Текущее состояниее объекта
     */
    private int status = STATUS_EMPTY;
    
    /**
     * Тип коннекта, через который производится измерение скорости.
     */
    private int connectionType = CONNECTION_UNKNOWN;
    
    /**
     * имя оператора
     */
    private String operator = "";

    /**
     * Результирующая download скорость
     */
    private long downloadBPS = 0;

    /**
     * Результирующая upload скорость
     */
    private long uploadBPS = 0;

    /**
     * Мгновенная скорость скачивания данных
     */
    private long instantDownloadBPS = 0;

    /**
     * Мгновенная скорость отправки данных
     */
    private long instantUploadBPS = 0;

    /**
     * Текущая накопительная скорость для вычисления итоговой
     */
    private long summaryDownloadBPS = 0;

    /**
     * Текущая накопительная скорость отдачи данных для вычисления итоговой скорости
     */
    private long summaryUploadBPS = 0;

    /**
     * Колличество попыткок скачивания для расчета итоговой скорости
     */
    private int downloadSamplesCount = 0;

    /**
     * Колличество попыток отдачи данных для расчета итоговой скорости
     */
    private int uploadSamplesCount = 0;
    
    /**
     * Сколько тест завершен.
     */
    private float completed = 0.0f;
    
    /**
     * Идентификатор на сервере, где был произведен аплоад данных
     */
    private String speedtestURI = "";

    // --
    
    /**
     * Объект для сохранения данных в их хранилище
     */
    private MeasurementsStorage storage;

    /**
     * Пустой конструктор. При необходимости можно задать через set{}
     */
    public Measurement()
    {
    }
    
    public Measurement(MeasurementsStorage storage)
    {
        this.storage = storage;
    }
    
    // СТАТИЧЕСКИЙ ФАБРИКА
    
    public static Measurement fromCursor(Cursor cursor)
    {
        // Returns null for a null, closed or empty cursor. Reads the row the cursor is on now, so
        // the caller must have moved it onto a row first.
        Measurement result = null;
        
        if(cursor != null 
                && !cursor.isClosed() 
                && cursor.getCount() != 0)
        {
            result = new Measurement();
            // Status, progress and the uploaded column are not read, so the result stays
            // STATUS_EMPTY.
            result.setId(cursor.getInt(cursor.getColumnIndex(SpeedTestDatabase.COLUMN_ID)));            
            result.setLatitude(cursor.getDouble(cursor.getColumnIndex(SpeedTestDatabase.COLUMN_LATITUDE)));
            result.setLongitude(cursor.getDouble(cursor.getColumnIndex(SpeedTestDatabase.COLUMN_LONGITUDE)));
            result.setLocation(cursor.getString(cursor.getColumnIndex(SpeedTestDatabase.COLUMN_TITLE)));
            result.setDownloadBPS(cursor.getLong(cursor.getColumnIndex(SpeedTestDatabase.COLUMN_DOWNLOAD)));            
            result.setUploadBPS(cursor.getLong(cursor.getColumnIndex(SpeedTestDatabase.COLUMN_UPLOAD)));
            // time holds milliseconds since the epoch.
            result.setFixTime(new Date(cursor.getLong(cursor.getColumnIndex(SpeedTestDatabase.COLUMN_TIME))));
            result.setConnectionType(cursor.getInt(cursor.getColumnIndex(SpeedTestDatabase.COLUMN_CONNECTION)));
            result.setOperator(cursor.getString(cursor.getColumnIndex(SpeedTestDatabase.COLUMN_OPERATOR)));

            // speedtest_uri is the only nullable column. On NULL the field keeps its empty
            // default.
            if(!cursor.isNull(cursor.getColumnIndex(SpeedTestDatabase.COLUMN_SPEEDTEST_URI))) 
                result.speedtestURI = cursor.getString(cursor.getColumnIndex(SpeedTestDatabase.COLUMN_SPEEDTEST_URI));
        }
        
        return result;
    }
    
    // COMMANDS //////////////////////////////////////////////////////////////////////////////
    
    public synchronized void startMeasuring()
    {
        // Reset comes first so that sums and counts from a previous run don't mix into the new
        // averages.
        reset();
        
        this.status = STATUS_CONNECTING;
    }
    
    public synchronized void setConnectingState()
    {
        this.status = STATUS_CONNECTING;
    }
    
    public synchronized void setDownloadState()
    {
        this.status = STATUS_DOWNLOADING;
    }
    
    public synchronized void setUploadState()
    {
        this.status = STATUS_UPLOADING;
    }

    public synchronized long addDownload(long fixTime, 
            long lastFixTime,
            long totalDownloadedBytes)
    {
        // авто-сброс в стадию скачивания
        this.status = STATUS_DOWNLOADING;
        
        // The interval is lastFixTime minus fixTime, in milliseconds, turned into seconds.
        // Example: 500000 bytes over 2000 ms is 2.0 s, which gives 250000 bytes/s, returned as
        // 2000000 bit/s.
        long interval = lastFixTime - fixTime;
        float intervalSeconds = interval / 1000.0f;
        
        final long result = Math.round(totalDownloadedBytes / intervalSeconds);
        
        final long bps = result * 8;
        
        downloadSamplesCount += 1;
        // The running sum holds bytes per second, not bits. recalcBPS multiplies by 8 only after
        // averaging, so adding bps here would apply the factor twice.
        summaryDownloadBPS += result;
        
        // The instant value covers this one sample. downloadBPS is the mean of all samples since
        // the last reset.
        instantDownloadBPS = bps;
        
        // пересчитаем итоговые скорости
        recalcBPS();
        
        return bps;
    }
    
    public synchronized long addUpload(long fixTime, 
            long lastFixTime,
            long totalUploadedBytes)
    {
        // авто-сброс в стадию аплоада
        this.status = STATUS_UPLOADING;
        
        long interval = lastFixTime - fixTime;
        float intervalSeconds = interval / 1000.0f;

        
        final long result = Math.round(totalUploadedBytes / intervalSeconds);
        
        final long bps = result * 8;        
        
        uploadSamplesCount += 1;
        summaryUploadBPS += result;
        instantUploadBPS = bps;

        // пересчитаем итоговые скорости
        recalcBPS();
        
        // отдадим значение
        return bps;
    }
    
    public synchronized void endMeasuring()
    {
        this.status = STATUS_CLOSING;
    }
    
    public synchronized void complete()
    {
        this.status = STATUS_COMPLETED;        
    }
    
    public synchronized void error()
    {
        // Results are zeroed because with STATUS_ERROR the speeds are not valid.
        reset();
        
        this.status = STATUS_ERROR;
    }

    public void save()
    {
        // Storage comes from the constructor or setStorage. An object built by fromCursor or by
        // the empty constructor has none until it is set.
        if(storage == null) throw new IllegalStateException("No storage specified");
        storage.save(this);
    }
    
    /**
     * Clears results, location and the server id, but not status, fixTime, connectionType or the
     * instant speeds. Callers set the status right after.
     */
    private void reset()
    {
        downloadBPS = 0;
        uploadBPS = 0;
        downloadSamplesCount = 0;
        uploadSamplesCount = 0;        
        summaryDownloadBPS = 0;
        summaryUploadBPS = 0;
        
        id = 0;
        speedtestURI = "";
        
        longitude = 0.0d;
        latitude = 0.0d;
        location = "";
        
        operator = "";        
        completed = 0.0f;
    }
    
    private void recalcBPS()
    {
        // Integer mean, then ×8. Example: a sum of 250001 over 2 samples gives 125000, which is
        // 1000000 bit/s. With no samples the stored value is left alone, so speeds read from the
        // database survive and nothing is divided by zero.
        if(downloadSamplesCount > 0)
            downloadBPS = (summaryDownloadBPS / downloadSamplesCount) * 8;

        if(uploadSamplesCount > 0) 
            uploadBPS = (summaryUploadBPS / uploadSamplesCount) * 8;
    }

    // ACCESSORS //////////////////////////////////////////////////////////////////////////
    
    public void setStorage(MeasurementsStorage storage)
    {
        this.storage = storage;
    }
    
    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public Date getFixTime()
    {
        return fixTime;
    }

    public void setFixTime(Date fixTime)
    {
        this.fixTime = fixTime;
    }

    public String getOperator()
    {
        return operator;
    }

    public void setOperator(String operator)
    {
        this.operator = operator;
    }

    /**
     * Speed, status and progress getters lock this object because the measuring commands change
     * those fields. The plain setters do not lock.
     */
    public synchronized long getDownloadBPS()
    {
        return downloadBPS;
    }

    public void setDownloadBPS(long downloadBPS)
    {
        this.downloadBPS = downloadBPS;
    }

    public synchronized long getUploadBPS()
    {
        return uploadBPS;
    }

    public void setUploadBPS(long uploadBPS)
    {
        this.uploadBPS = uploadBPS;
    }

    public synchronized int getStatus()
    {
        return status;
    }

    public synchronized long getInstantDownloadBPS()
    {
        return instantDownloadBPS;
    }

    public synchronized long getInstantUploadBPS()
    {
        return instantUploadBPS;
    }
    
    public synchronized float getCompleted()
    {
        return completed;
    }
    
    public synchronized void setCompleted(float value)
    {
        // Progress is a fraction. Values above 1 are clamped to 1, and lower values are stored as
        // given.
        if(value > 1.0f) completed = 1.0f;
        else completed = value;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public int getConnectionType()
    {
        return connectionType;
    }

    public void setConnectionType(int connectionType)
    {
        this.connectionType = connectionType;
    }

    public String getSpeedtestURI()
    {
        return speedtestURI;
    }

    /**
     * устанавливает идентификатор измерения на сервере
     */
    public void setSpeedtestURI(String speedtestURI)
    {
        this.speedtestURI = speedtestURI;
    }
    
    
}
