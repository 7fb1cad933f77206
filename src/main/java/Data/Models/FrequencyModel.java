/*
 * Exposes one Frequency row, keeping every field except the id and parent id in the entity itself,
 * so each setter changes the entity at once. getDataItem(true) therefore has only the id and
 * parent id left to copy back. The name and locale name are taken from the value once, at
 * construction, and setValue does not change them. New frequencies get their ids from
 * FrequencyService.insertFrequencies, which sets the parent id first and then the id the insert
 * returned.
 */
package Data.Models;

import Data.Entities.Frequency;

/**
 * One frequency step of a program, read and written through its Frequency row. Values are decimal
 * text (see FrequencyModelService for their numbers), durations and the pause are seconds.
 */
public class FrequencyModel extends BaseItem<FrequencyModel> {
    private final Frequency frequency;

    public FrequencyModel(Frequency frequency) {
        this.frequency = frequency;
        this.id = frequency.getId();
        this.parentId = frequency.getParentId();
        // This is a snapshot: a later setValue changes the entity's value, but the model's name
        // and localeName keep the old text.
        this.name = frequency.getValue();
        this.localeName = frequency.getValue();
    }

    public FrequencyModel() {
        // The model gets its id and parent id from the new entity's defaults until it is inserted
        // under a program.
        this(new Frequency());
    }

    public int getOrderNumber() {
        return frequency.getOrderNumber();
    }

    public void setOrderNumber(int orderNumber) {
        frequency.setOrderNumber(orderNumber);
    }

    public String getValue() {
        return frequency.getValue();
    }

    public void setValue(String value) {
        frequency.setValue(value);
    }

    public String getFirstChannelValue() {
        return frequency.getFirstChannelValue();
    }

    public void setFirstChannelValue(String firstChannelValue) {
        frequency.setFirstChannelValue(firstChannelValue);
    }

    public int getFirstChannelDuration() {
        return frequency.getFirstChannelDuration();
    }

    public void setFirstChannelDuration(int firstChannelDuration) {
        frequency.setFirstChannelDuration(firstChannelDuration);
    }

    public String getSecondChannelValue() {
        return frequency.getSecondChannelValue();
    }

    public void setSecondChannelValue(String secondChannelValue) {
        frequency.setSecondChannelValue(secondChannelValue);
    }

    public int getSecondChannelDuration() {
        return frequency.getSecondChannelDuration();
    }

    public void setSecondChannelDuration(int secondChannelDuration) {
        frequency.setSecondChannelDuration(secondChannelDuration);
    }

    public String getThirdChannelValue() {
        return frequency.getThirdChannelValue();
    }

    public void setThirdChannelValue(String thirdChannelValue) {
        frequency.setThirdChannelValue(thirdChannelValue);
    }

    public int getThirdChannelDuration() {
        return frequency.getThirdChannelDuration();
    }

    public void setThirdChannelDuration(int thirdChannelDuration) {
        frequency.setThirdChannelDuration(thirdChannelDuration);
    }

    /**
     * The model's getters and setters add "Value" to the entity's names for output type, polarity
     * and pause; they map one-to-one onto the entity's fields.
     */
    public int getOutputTypeSecondChannelValue() {
        return frequency.getOutputTypeSecondChannel();
    }

    public void setOutputTypeSecondChannelValue(int outputTypeSecondChannelValue) {
        frequency.setOutputTypeSecondChannel(outputTypeSecondChannelValue);
    }

    public int getOutputTypeThirdChannelValue() {
        return frequency.getOutputTypeThirdChannel();
    }

    public void setOutputTypeThirdChannelValue(int outputTypeThirdChannelValue) {
        frequency.setOutputTypeThirdChannel(outputTypeThirdChannelValue);
    }

    public int getPolarityValue() {
        return frequency.getPolarity();
    }

    public void setPolarityValue(int polarityValue) {
        frequency.setPolarity(polarityValue);
    }

    public int getPauseValue() {
        return frequency.getPause();
    }

    public void setPauseValue(int pauseValue) {
        frequency.setPause(pauseValue);
    }

    @Override
    public Object getDataItem(boolean update) {
        // Only the ids live on the model; every other field is already in the entity, because the
        // setters write there directly.
        if (update) {
            frequency.setId(id);
            frequency.setParentId(parentId);
        }
        return frequency;
    }
}
