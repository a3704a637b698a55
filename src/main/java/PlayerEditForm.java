/*
 * Form for creating or editing a player, prefilled from a Player loaded by key and written back to
 * it on Save. Passing isProfile changes the title and adds an intro text, and that title later
 * selects profile behaviour: saving also stores the player's lastModified as myPlayerId and saves
 * settings, and Cancel quits. The handicap is held in tenths and shown as a decimal. The hcp
 * system is held as a code that two switch statements translate to and from list positions, so the
 * two must be kept in step. Save stops on an empty short name or when claimMatch returns true;
 * otherwise it saves and moves on.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class PlayerEditForm
extends Form
implements CommandListener {
    private MScoreCard card;
    private Player player;
    /**
     * Each of these items is read back on Save into the matching Player field.
     */
    private TextField shortNameField;
    private TextField nameField;
    private TextField emailField;
    private ChoiceGroup sexGroup;
    private TextField hcpField;
    private ChoiceGroup hcpSystemGroup;
    private TextField clubField;
    private TextField memberNumberField;

    public PlayerEditForm(MScoreCard card, String playerKey, boolean isProfile) {
        super("Edit Player");
        if (isProfile) {
            this.setTitle("Your Player Profile");
            this.append("Create your player profile by filling out the form below. The fields marked by * are mandatory.");
        }
        this.card = card;
        // The player is loaded by the given key, and its current values prefill each item below.
        this.player = new Player(playerKey, card);
        // The short name is limited to two characters and is the only mandatory field; it is
        // stored in the player's shortName field.
        this.shortNameField = new TextField("Short Name:*", this.player.shortName, 2, TextField.ANY);
        this.append(this.shortNameField);
        this.nameField = new TextField("Name:", this.player.name, 80, TextField.ANY);
        this.append(this.nameField);
        // The email text is kept in the player's email field.
        this.emailField = new TextField("Email:", this.player.email, 80, TextField.EMAILADDR);
        this.append(this.emailField);
        this.sexGroup = new ChoiceGroup("Sex:", card.choiceGroupType);
        this.sexGroup.append("Male", null);
        this.sexGroup.append("Female", null);
        this.append(this.sexGroup);
        // Up to four characters, e.g. "28.5" or "-2.4".
        this.hcpField = new TextField("Hcp:", "", 4, TextField.DECIMAL);
        this.append(this.hcpField);
        this.hcpSystemGroup = new ChoiceGroup("HCP System:", card.choiceGroupType);
        this.hcpSystemGroup.append("America", null);
        this.hcpSystemGroup.append("Asia", null);
        this.hcpSystemGroup.append("Australia", null);
        this.hcpSystemGroup.append("Europe", null);
        this.hcpSystemGroup.append("New Zealand", null);
        this.hcpSystemGroup.append("South Africa", null);
        this.hcpSystemGroup.append("UK & Ireland", null);
        this.hcpSystemGroup.append("Other", null);
        this.append(this.hcpSystemGroup);
        // Map the stored handicap system code to its position in the list
        switch (this.player.hcpSystem) {
            case 1: {
                this.hcpSystemGroup.setSelectedIndex(3, true);
                break;
            }
            case 3: {
                this.hcpSystemGroup.setSelectedIndex(2, true);
                break;
            }
            case 4: {
                this.hcpSystemGroup.setSelectedIndex(6, true);
                break;
            }
            case 5: {
                this.hcpSystemGroup.setSelectedIndex(5, true);
                break;
            }
            case 6: {
                this.hcpSystemGroup.setSelectedIndex(0, true);
                break;
            }
            case 7: {
                this.hcpSystemGroup.setSelectedIndex(4, true);
                break;
            }
            // Code 2 selects America like code 6, and Save stores America as 6. Codes outside 1 to
            // 8 select Other, which Save stores as 0.
            case 2: {
                this.hcpSystemGroup.setSelectedIndex(0, true);
                break;
            }
            case 8: {
                this.hcpSystemGroup.setSelectedIndex(1, true);
                break;
            }
            default: {
                this.hcpSystemGroup.setSelectedIndex(7, true);
            }
        }
        this.clubField = new TextField("Home Club:", this.player.homeClub, 50, TextField.ANY);
        this.append(this.clubField);
        this.memberNumberField = new TextField("Member Number:", this.player.memberNumber, 20, TextField.ANY);
        this.append(this.memberNumberField);
        // A value of -100 leaves the field empty; any other value is in tenths, e.g. 285 shows as
        // 28.5.
        if (this.player.handicap != -100) {
            this.hcpField.setString(Double.toString(this.player.handicap / 10.0));
        }
        // A sex value of 1 means male; any other value selects female.
        if (this.player.sex == 1) {
            this.sexGroup.setSelectedIndex(0, true);
        } else {
            this.sexGroup.setSelectedIndex(1, true);
        }
        // Both commands are registered with this form as their listener.
        card.addFormCommand(this, card.saveCommand, this);
        card.addFormCommand(this, card.cancelCommand, this);
        card.SetFormLayout(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.card.saveCommand) {
            this.card.checkFormFields(this);
            this.player.shortName = this.shortNameField.getString();
            // An empty short name shows alert 2 and keeps the form open; only the short name has
            // been written to the player object at that point.
            if (this.player.shortName.length() == 0) {
                this.card.showAlert(2, null);
                return;
            }
            this.player.name = this.nameField.getString();
            // An empty name falls back to the short name.
            if (this.player.name.length() == 0) {
                this.player.name = this.player.shortName;
            }
            // An empty field stores 360, which is 36.0 in tenths.
            if (this.hcpField.getString().length() == 0) {
                this.player.handicap = 360;
            } else {
                try {
                    // The entry is scaled to tenths and divided by ten while it stays above 540.
                    // So 28.5 gives 285, 285 typed without a point gives 2850 and then 285, and
                    // 1000 ends at 100. Negative values and unparsable text store 0.
                    this.player.handicap = (short)(Double.parseDouble(this.hcpField.getString()) * 10.0);
                    while (this.player.handicap > 540) {
                        this.player.handicap/=10;
                    }
                    if (this.player.handicap < 0) {
                        this.player.handicap = 0;
                    }
                }
                catch (Exception e) {
                    this.player.handicap = 0;
                }
            }
            // Index 0, Male, stores 1; Female stores 0.
            if (this.sexGroup.getSelectedIndex() == 0) {
                this.player.sex = 1;
            } else {
                this.player.sex = 0;
            }
            // This maps list positions back to the codes read in the constructor, with Other
            // stored as 0.
            switch (this.hcpSystemGroup.getSelectedIndex()) {
                case 0: {
                    this.player.hcpSystem = 6;
                    break;
                }
                case 1: {
                    this.player.hcpSystem = 8;
                    break;
                }
                case 2: {
                    this.player.hcpSystem = 3;
                    break;
                }
                case 3: {
                    this.player.hcpSystem = 1;
                    break;
                }
                case 4: {
                    this.player.hcpSystem = 7;
                    break;
                }
                case 5: {
                    this.player.hcpSystem = 5;
                    break;
                }
                case 6: {
                    this.player.hcpSystem = 4;
                    break;
                }
                default: {
                    this.player.hcpSystem = 0;
                }
            }
            this.player.email = this.emailField.getString();
            this.player.homeClub = this.clubField.getString();
            this.player.memberNumber = this.memberNumberField.getString();
            // When claimMatch(false) returns true, alert 18 is shown and nothing is saved, though
            // the player object already holds the edited values.
            if (this.player.claimMatch(false)) {
                this.card.showAlert(18, null);
                return;
            }
            this.player.save();
            // Profile mode is recognised only by the title text set in the constructor, so both
            // title checks depend on that exact string.
            if (this.getTitle().equals("Your Player Profile")) {
                this.card.myPlayerId = this.player.lastModified;
                this.card.saveSettings();
            }
        }
        // This is reached after a successful save as well as on Cancel. In profile mode Save leads
        // to the main menu and Cancel quits; otherwise both show the player list with this
        // player's lastModified.
        if (this.getTitle().equals("Your Player Profile")) {
            if (command == this.card.cancelCommand) {
                this.card.quit();
            } else {
                this.card.showMainMenu(0);
            }
        } else {
            this.card.showPlayers(this.card.currentPlayer, this.player.lastModified, this.card.nextScreen);
        }
    }
}
