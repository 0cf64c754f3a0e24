/*
 * Gates play behind a trial: app property 10 turns the gate on and gives a link, property 11 a
 * time limit in seconds, and property 12 a launch limit. The constructor counts launches in the
 * one-byte "pc" record and starts on the limit-passed dialog once the count exceeds the limit.
 * update builds three MenuItem dialogs on first use, shows the one dialogIndex names, and maps the
 * command picked in it to a result, to opening the link or to closing the app. handleEvent
 * switches dialogs, and hasOption and getMenuLabel report the trial state.
 */
import javax.microedition.lcdui.Image;

public final class TrialController implements Runnable {
    /**
     * 0 is the intro dialog, 1 the limit-passed reminder and 2 the closing dialog.
     */
    int dialogIndex = 0;
    int result;
    int timeLimit;
    boolean accepted = false;
    private int playCount = 0;
    private int playLimit = 0;
    private boolean hasLink;
    private String link;
    boolean enabled;
    boolean finished;
    private MenuItem[] dialogs;
    MenuItem current;

    public TrialController() {
        this.link = Device.getProperty(10);
        boolean available;
        // Without property 10 the whole gate is off: update returns 2 and the other methods report
        // nothing.
        if(this.link == null) {
            available = false;
        } else {
            available = true;
        }

        this.enabled = available;
        // Only the exact text "nolink" disables the link commands.
        this.hasLink = !"nolink".equals(this.link);
        String seconds;
        if((seconds = Device.getProperty(11)) != null) {
            // Seconds become milliseconds: "30" gives 30000; text that is not a number makes
            // parseInt throw from the constructor.
            this.timeLimit = Integer.parseInt(seconds) * 1000;
        }

        String limit;
        if((limit = Device.getProperty(12)) != null) {
            this.playLimit = Integer.parseInt(limit);
            // A limit of 0 turns off launch counting.
            if(this.playLimit != 0) {
                // launch counter kept in the "pc" record
                byte[] record;
                if((record = Device.loadRecordBytes("pc")) != null) {
                    this.playCount = record[0];
                } else {
                    record = new byte[1];
                }

                // Each construction counts one launch: with limit 3, the fourth launch gives count
                // 4 and starts on dialog 1.
                ++this.playCount;
                record[0] = (byte)this.playCount;
                Device.saveRecord("pc", record, 1);
                if(this.playCount > this.playLimit) {
                    this.dialogIndex = 1;
                }
            }
        }

    }

    /**
     * Returns true when the event was used: event 2 goes back to the intro or reminder, and event
     * 4 opens the closing dialog.
     */
    public final boolean handleEvent(int event) {
        if(!this.enabled) {
            return false;

        } else {
            if(event == 2) {
                Device.resetState();
                if(this.playCount > this.playLimit) {
                    this.dialogIndex = 1;
                } else {
                    this.dialogIndex = 0;
                }

                return true;
            } else if(event == 4) {
                this.accepted = false;
                this.dialogIndex = 2;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns 2 when disabled, 4 after an accepting command, and 0 otherwise.
     */
    public final int update(int delta) {
        if(!this.enabled) {
            return 2;
        } else if(this.finished) {
            return 0;
        } else {
            int outcome = 0;
            if(this.dialogs == null) {
                this.buildDialogs();
            }

            // Commands are read only once the shown dialog is the one dialogIndex names.
            if(this.current != null && this.current == this.dialogs[this.dialogIndex]) {
                int[] event;
                if((event = this.current.update(delta)) != null) {
                    // Command ids match those added in buildDialogs: 1 and 5 accept, 24 opens the
                    // link and ends, and 6 ends.
                    if(event[1] == 1) {
                        this.accepted = true;
                        outcome = 4;
                    } else if(event[1] == 24) {
                        GameMidlet.openUrl(this.link);
                        this.finished = true;
                    } else if(event[1] == 5) {
                        this.accepted = true;
                        outcome = 4;
                    } else if(event[1] == 6) {
                        this.finished = true;
                    }
                }
            } else {
                // Switching dialogs takes one update, which only lays out the new dialog.
                this.current = this.dialogs[this.dialogIndex];
                this.current.layout();
            }

            // After an accept the dialogs are dropped, so the next run rebuilds them from the
            // current counts.
            if(outcome != 0) {
                this.dialogIndex = 0;
                Device.resetState();
                this.current = null;
                this.dialogs = null;
            }

            // The app is closed once finished; an exception from destroyApp is ignored and outcome
            // is returned either way.
            if(this.finished) {
                try {
                    GameMidlet.instance.destroyApp(false);
                    return outcome;
                } catch (Exception ignored) {
                }
            }

            return outcome;
        }
    }

    public final void run() {
    }

    /**
     * Builds the intro, reminder and closing dialogs from the current counts and link setting.
     */
    public final void buildDialogs() {
        String title;
        String intro;
        String status;
        if(this.playLimit > 0) {
            intro = Device.getString(65586);
            // The literal is the two characters backslash and n, not a newline character.
            intro = intro + "\\n";
            // Launches left counts the current one: limit 5 and count 2 give 4.
            intro = intro + Device.format(Device.getString(65587), new String[]{"" + (this.playLimit - this.playCount + 1)});
            if(this.playCount > this.playLimit) {
                status = Device.getString(65588);
            } else {
                status = Device.getString(65589);
            }
        } else {
            intro = Device.getString(65586);
            status = Device.getString(65589);
        }

        String reminder;
        String closing;
        if(this.hasLink) {
            // Done only when a link exists, before the dialogs that add command 24.
            Device.addTile(24, 65590, (Image)null, 0);
            reminder = status + "\\n";
            reminder = reminder + Device.getString(65591);
            closing = Device.getString(65592);
        } else {
            closing = Device.getString(65593);
            reminder = status + "\\n";
            reminder = reminder + closing;
        }

        this.dialogs = new MenuItem[3];
        title = Device.getString(65594);
        this.dialogs[0] = new MenuItem();
        this.dialogs[0].init(1, 2, 0);
        this.dialogs[0].setTitle((String)title, (Image)null, 1);
        this.dialogs[0].setItem(1, 1, intro, (Image[])null, 0);
        this.dialogs[0].addCommand(1, 0);
        this.dialogs[0].setSize(Device.getWidth(), Device.getHeight());
        this.dialogs[1] = new MenuItem();
        this.dialogs[1].init(1, 2, 0);
        this.dialogs[1].setTitle((String)title, (Image)null, 1);
        this.dialogs[1].setItem(1, 1, reminder, (Image[])null, 0);
        if(this.hasLink) {
            this.dialogs[1].addCommand(24, 0);
        }

        this.dialogs[1].addCommand(6, 1);
        this.dialogs[1].setSize(Device.getWidth(), Device.getHeight());
        this.dialogs[2] = new MenuItem();
        this.dialogs[2].init(1, 2, 0);
        this.dialogs[2].setTitle((String)title, (Image)null, 1);
        this.dialogs[2].setItem(1, 1, closing, (Image[])null, 0);
        if(this.hasLink) {
            this.dialogs[2].addCommand(24, 0);
        }

        // Past the limit the closing dialog offers only command 6, which ends the app; otherwise
        // command 5 accepts.
        if(this.playCount > this.playLimit) {
            this.dialogs[2].addCommand(6, 1);
        } else {
            this.dialogs[2].addCommand(5, 1);
        }

        this.dialogs[2].setSize(Device.getWidth(), Device.getHeight());
    }

    /**
     * Option 3: the trial's play time is used up (the GameTimer armed from timeLimit has expired).
     */
    public final boolean hasOption(int option) {
        // True only when the gate is on, a time limit was given and the device timer's state is 1.
        return this.enabled && option == 3 && this.timeLimit > 0 && Device.getTimer().state == 1;
    }

    public final String getMenuLabel() {
        String label;
        if(!this.enabled) {
            label = null;
        } else {
            // null when disabled, so callers can skip the menu entry.
            label = Device.getString(43);
        }

        return label;
    }
}
