/*
 * Edits an existing Course, or creates one when none is given, on a single form. The constructor
 * builds the text fields and three choice groups, then copies the course's values into them; with
 * no course it makes a fresh Course and marks the form as new. On Save, commandAction copies the
 * form back into the course, maps each choice to its stored code and calls save. Save and Cancel
 * then both return to the given CourseScreen, to a new CourseScreen built for a newly saved
 * course, or to the course list when there is no screen.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
* This class handles the creations and editing of courses
*/
public final class CourseEditForm extends Form implements CommandListener
{
	// FORM ITEMS
	private TextField courseNameField,clubNameField,cityField,addressField; 
	private TextField countryField,stateField,zipField,phoneField,websiteField,emailField;
	private ChoiceGroup typeGroup,yardagesGroup,numHolesGroup;

	// OBJECTS
	private MScoreCard app;
	private CourseScreen returnForm;
	private Course course;
	private boolean isNew=false;

	public CourseEditForm(MScoreCard pApp, Course pCourse, CourseScreen pScreen)
	{
		super("Edit Course");
		app=pApp;
		course=pCourse;
		returnForm=pScreen;

		// TEXTFIELDS
		append(clubNameField=new TextField("Club name:*","",50,TextField.ANY));
		append(courseNameField=new TextField("Course name:","",50,TextField.ANY));
		append(countryField=new TextField("Country:","",40,TextField.ANY));
		// The state field holds at most three characters.
		append(stateField=new TextField("State:","",3,TextField.ANY));
		append(cityField=new TextField("City:","",30,TextField.ANY));
		append(zipField=new TextField("Zip/Postal:","",15,TextField.ANY));
		append(addressField=new TextField("Address:","",80,TextField.ANY));
		append(websiteField=new TextField("Website:","",50,TextField.ANY));
		append(phoneField=new TextField("Phone:","",30,TextField.ANY));
		append(emailField=new TextField("Email:","",50,TextField.ANY));

		// CHOICEGROUPS
		typeGroup=new ChoiceGroup("Type:",app.choiceGroupType);
		// The append order fixes the indices used below: index 0 is stored as course.type 1, index
		// 1 as type 2.
		typeGroup.append("Golf Course",null);
		typeGroup.append("Disc Golf Course",null);
		append(typeGroup);
		numHolesGroup=new ChoiceGroup("Num Holes:",app.choiceGroupType);
		// Index 0 stands for 18 holes; any other selection is stored as 9.
		numHolesGroup.append("18",null);
		numHolesGroup.append("9",null);
		append(numHolesGroup);
		yardagesGroup=new ChoiceGroup("Yardages:",app.choiceGroupType);
		// Index 0 (meters) is stored as units 1, index 1 (yards) as units 0.
		yardagesGroup.append("meters",null);
		yardagesGroup.append("yards",null);
		append(yardagesGroup);

		// --------- DATA SETUP
		app.addFormCommand(this,app.cancelCommand,this);
		app.addFormCommand(this,app.saveCommand,this);
		app.SetFormLayout(this);

		// parse data from course into the form
		if (course!=null) {
			isNew=false;
			clubNameField.setString(course.name);
			courseNameField.setString(course.subtitle);
			cityField.setString(course.city);
			countryField.setString(course.country);
			stateField.setString(course.state);
			phoneField.setString(course.phone);
			emailField.setString(course.email);
			websiteField.setString(course.website);
			zipField.setString(course.zip);
			addressField.setString(course.address);
		} else {
			// With a fresh Course, the choice defaults below and the save path run the same way as
			// for an existing one.
			course=new Course(app,0);
			isNew=true;
		}

		// set choice items
		if (course.type==1)
			typeGroup.setSelectedIndex(0,true);
		else typeGroup.setSelectedIndex(1,true);

		// Any holeCount other than 18 selects "9". A 27-hole course shows 9 here, and saving then
		// stores 9.
		if (course.holeCount==18)
			numHolesGroup.setSelectedIndex(0,true);
		else numHolesGroup.setSelectedIndex(1,true);

		if (course.units==1)
			yardagesGroup.setSelectedIndex(0,true);
		else yardagesGroup.setSelectedIndex(1,true);
	}
	public final void commandAction(Command cmd, Displayable displayable)
	{
		if (cmd==app.saveCommand) {

			app.checkFormFields(this);

			// The club name is the one required field. If it is empty, alert 2 is shown and the
			// form stays up with the course unchanged.
			if (clubNameField.getString().length()==0) {
				app.showAlert(2,null);
				return;
			}

			course.name=clubNameField.getString();
			course.subtitle=courseNameField.getString();
			course.city =cityField.getString();
			course.state =stateField.getString(); 
			course.country =countryField.getString();
			course.phone =phoneField.getString();
			course.email =emailField.getString();
			course.website=websiteField.getString();
			course.zip=zipField.getString();
			course.address   =addressField.getString();

			if (typeGroup.isSelected(0))
				course.type=1;
			else course.type=2;

			if (numHolesGroup.isSelected(0))
				course.holeCount=18;
			else course.holeCount=9;
			if (yardagesGroup.isSelected(0))
				course.units=1;
			else course.units=0;

			// Only a new course gets a fresh CourseScreen, built from courseKey after save.
			course.save();
			if (isNew)
				returnForm=new CourseScreen(app,course.courseKey);
		}

		// Both Save and Cancel reach this point.
		if (returnForm!=null) {
			// An existing course goes back to its screen with the default title and selectedRow
			// set to 10.
			if (!isNew) {
				returnForm.showDefaultTitle();
				returnForm.selectedRow=10;
			}
			app.display.setCurrent(returnForm);
		} else app.showCourses(course.courseKey); 
	}
}
