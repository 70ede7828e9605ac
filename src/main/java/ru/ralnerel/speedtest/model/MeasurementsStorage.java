/*
 * Receives a Measurement from Measurement.save for persisting.
 */
package ru.ralnerel.speedtest.model;

public interface MeasurementsStorage
{
    void save(Measurement m);
}
