/*
 * Holds one frequency step's columns as plain fields with getters and setters, with nothing here
 * that checks or converts them. The channel and frequency text columns default to "0" rather than
 * null, so a new row has a zero in every text column.
 */
package Data.Entities;

/**
 * Row of the frequencies table: one step of a program. Values are decimal text (frequency in Hz,
 * channel amplitudes), durations are seconds; the parent id is the program's id.
 */
public class Frequency {
    /**
     * -1 marks a frequency that is not yet stored. Unlike Complex and Program, this class has no
     * constructor, so every column starts at its initializer and is filled through setters.
     */
    private int id = -1;
    /**
     * This names the owning program only by id. Nothing here ties it to a Program object, unlike
     * Complex.setParent.
     */
    private int parentId;
    private int orderNumber;
    /**
     * The value is kept as text. The "0" default gives a fresh row a zero instead of null, though
     * the setter still accepts null.
     */
    private String value = "0";
    private String firstChannelValue = "0";
    private int firstChannelDuration;
    private String secondChannelValue = "0";
    private int secondChannelDuration;
    private String thirdChannelValue = "0";
    private int thirdChannelDuration;
    /**
     * Output types, polarity and pause are plain ints with no range check here, and they start at
     * 0.
     */
    private int outputTypeSecondChannel;
    private int outputTypeThirdChannel;
    private int polarity;
    private int pause;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFirstChannelValue() {
        return firstChannelValue;
    }

    public void setFirstChannelValue(String firstChannelValue) {
        this.firstChannelValue = firstChannelValue;
    }

    public int getFirstChannelDuration() {
        return firstChannelDuration;
    }

    public void setFirstChannelDuration(int firstChannelDuration) {
        this.firstChannelDuration = firstChannelDuration;
    }

    public String getSecondChannelValue() {
        return secondChannelValue;
    }

    public void setSecondChannelValue(String secondChannelValue) {
        this.secondChannelValue = secondChannelValue;
    }

    public int getSecondChannelDuration() {
        return secondChannelDuration;
    }

    public void setSecondChannelDuration(int secondChannelDuration) {
        this.secondChannelDuration = secondChannelDuration;
    }

    public String getThirdChannelValue() {
        return thirdChannelValue;
    }

    public void setThirdChannelValue(String thirdChannelValue) {
        this.thirdChannelValue = thirdChannelValue;
    }

    public int getThirdChannelDuration() {
        return thirdChannelDuration;
    }

    public void setThirdChannelDuration(int thirdChannelDuration) {
        this.thirdChannelDuration = thirdChannelDuration;
    }

    public int getOutputTypeSecondChannel() {
        return outputTypeSecondChannel;
    }

    public void setOutputTypeSecondChannel(int outputTypeSecondChannel) {
        this.outputTypeSecondChannel = outputTypeSecondChannel;
    }

    public int getOutputTypeThirdChannel() {
        return outputTypeThirdChannel;
    }

    public void setOutputTypeThirdChannel(int outputTypeThirdChannel) {
        this.outputTypeThirdChannel = outputTypeThirdChannel;
    }

    public int getPolarity() {
        return polarity;
    }

    public void setPolarity(int polarity) {
        this.polarity = polarity;
    }

    public int getPause() {
        return pause;
    }

    public void setPause(int pause) {
        this.pause = pause;
    }
}
